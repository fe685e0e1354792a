/*
 * Keeps location pings and an app event log in one SQLite database, reached through the single
 * process-wide instance from al. Pings enter through ekle as pending (gonderildi 0). They are read
 * back for upload through bekleyen or streamed with gez, then move to sent (1) via
 * gonderildiIsaretle or to rejected (2) via reddet, or via denemeArtir once retries reach a
 * threshold. The BENIM and YABANCI filters split pending rows by their kullanici and api tags, and
 * sahiplen attaches untagged pending rows to one identity. temizle prunes old and surplus rows and
 * caps the event log, reporting overflow through olayYaz and Ayar.
 */
package com.obbelor.konum

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Konumların aygıttaki yerel deposu (SQLite).
 *
 * Her kayıtta iki etiket alanı var: [kullanici] (kimden geldi) ve [api] (hangi
 * dağıtıma ait). Depodaki her şey "bizden" sayılmaz; başkasının oturumunun
 * kayıtları da aynı dosyada durabilir.
 */
class Depo private constructor(ctx: Context) : SQLiteOpenHelper(
    ctx.applicationContext, "ks3_konum.db", null, 3,
) {

    // Yalnızca uygulama bağlamı tutulur; Activity tutulursa sızar.
    private val uyg = ctx.applicationContext

    /**
     * Builds the version-3 schema directly, already including the four columns that
     * kolonlariTamamla adds to older ping tables.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE ping(
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              t INTEGER NOT NULL,
              lat REAL NOT NULL, lng REAL NOT NULL,
              acc REAL, spd REAL, hdg REAL,
              kaynak TEXT NOT NULL DEFAULT 'fused',
              olusturma INTEGER NOT NULL,
              gonderildi INTEGER NOT NULL DEFAULT 0,
              deneme INTEGER NOT NULL DEFAULT 0,
              kullanici TEXT,
              api TEXT,
              er INTEGER,
              boot INTEGER
            )""")
        // The composite index matches the gonderildi filters combined with id ordering used by
        // bekleyen, gez and the counts.
        db.execSQL("CREATE INDEX ping_bekleyen ON ping(gonderildi, id)")
        db.execSQL("""
            CREATE TABLE olay(
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              t INTEGER NOT NULL, tur TEXT NOT NULL, mesaj TEXT NOT NULL
            )""")
    }

    /**
     * Every upgrade, whatever the old and new versions, only adds missing ping columns; no rows
     * are migrated or dropped.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        kolonlariTamamla(db)
    }

    // Sürüm yükseltmesi çalışmadan açılan eski tablolarda da eksik kolonlar
    // her açılışta tamamlanır.
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // A read-only handle cannot run ALTER TABLE, so the column repair waits for the next
        // writable open.
        if (!db.isReadOnly) kolonlariTamamla(db)
    }

    private fun kolonlariTamamla(db: SQLiteDatabase) {
        val mevcut = HashSet<String>()
        try {
            db.rawQuery("PRAGMA table_info(ping)", null).use { c ->
                val ix = c.getColumnIndex("name")
                while (ix >= 0 && c.moveToNext()) mevcut.add(c.getString(ix))
            }
        } catch (_: Exception) { }
        for ((ad, tip) in listOf("kullanici" to "TEXT", "api" to "TEXT",
                                 "er" to "INTEGER", "boot" to "INTEGER")) {
            if (ad !in mevcut) {
                try {
                    db.execSQL("ALTER TABLE ping ADD COLUMN $ad $tip")
                } catch (_: Exception) {
                    // Kolon eklenemezse yoksayılır.
                }
            }
        }
    }

    /**
     * Yeni konum kaydı ekler ve satır id'sini döner. Negatif [boot]
     * değeri null olarak yazılır.
     */
    fun ekle(
        t: Long, lat: Double, lng: Double,
        acc: Float?, spd: Float?, hdg: Float?, kaynak: String,
        kullanici: String?, api: String?,
        er: Long?, boot: Int?,
    ): Long {
        // Nullable fields are written as explicit SQL NULL. gonderildi and deneme are left out, so
        // the table defaults of 0 make the new row pending with no attempts.
        val v = ContentValues().apply {
            put("t", t); put("lat", lat); put("lng", lng)
            if (acc != null) put("acc", acc) else putNull("acc")
            if (spd != null) put("spd", spd) else putNull("spd")
            if (hdg != null) put("hdg", hdg) else putNull("hdg")
            put("kaynak", kaynak)
            put("olusturma", System.currentTimeMillis())
            if (kullanici != null) put("kullanici", kullanici) else putNull("kullanici")
            if (api != null) put("api", api) else putNull("api")
            if (er != null) put("er", er) else putNull("er")
            // Example: boot -1 is stored as NULL, while boot 0 is stored as 0.
            if (boot != null && boot >= 0) put("boot", boot) else putNull("boot")
        }
        // insertOrThrow raises on a constraint or storage failure instead of returning -1 as
        // insert does.
        return writableDatabase.insertOrThrow("ping", null, v)
    }

    // Zaman penceresi iki yandan da [t] alanına bakar.
    private fun pencere(enEski: Long?, enYeni: Long?) =
        (if (enEski != null) " AND t >= $enEski" else "") +
        (if (enYeni != null) " AND t <= $enYeni" else "")

    /**
     * Returns the oldest pending rows owned by this identity, up to limit, optionally limited to t
     * between enEskiT and enYeniT inclusive. The args bind kullanici and api in BENIM's
     * placeholder order; a row with a null api still counts as ours.
     */
    fun bekleyen(limit: Int, kullanici: String, api: String,
                 enEskiT: Long? = null, enYeniT: Long? = null): List<Satir> =
        sorgu("gonderildi = 0 AND $BENIM" + pencere(enEskiT, enYeniT),
              arrayOf(kullanici, api), "id ASC", limit)

    /**
     * Returns the newest n rows of any state and owner, with no filter.
     */
    fun sonKayitlar(n: Int): List<Satir> = sorgu(null, null, "id DESC", n)

    /**
     * Every ping read goes through here: it selects all columns and maps each row through one
     * Kolonlar built for the cursor. The cursor is closed by use even if mapping throws.
     */
    private fun sorgu(where: String?, args: Array<String>?,
                      orderBy: String, limit: Int): List<Satir> {
        val out = ArrayList<Satir>()
        readableDatabase.query("ping", null, where, args,
                null, null, orderBy, limit.toString()).use { c ->
            val k = Kolonlar(c)
            while (c.moveToNext()) out += k.satir(c)
        }
        return out
    }

    /**
     * Depoyu tümünü bellekte tutmadan, 2000'lik sayfalar hâlinde id sırasıyla
     * gezer; her satırı [yaz]'a verir ve gezilen satır sayısını döner.
     *
     * kapsam = "bekleyen" (bizim gönderilmemiş kayıtlarımız) | "yabanci"
     * (başkasının ya da sahipsiz gönderilmemiş kayıtlar) | diğerleri (tüm satırlar).
     */
    fun gez(kapsam: String, kullanici: String?, api: String?,
            yaz: (Satir) -> Unit): Int {
        // Keyset paging: son holds the last id seen, so each page asks for id > son instead of
        // using an offset, and only one page of up to 2000 rows is in memory at a time.
        var sayi = 0
        var son = -1L
        var sart: String? = null
        // ss binds the two placeholders in BENIM or YABANCI and is only built when both identity
        // parts are known.
        var ss: Array<String>? = if (kullanici != null && api != null) arrayOf(kullanici, api) else null
        when (kapsam) {
            "bekleyen" -> {
                // Without a full identity no row can be ours, so nothing is visited.
                if (ss == null) return 0
                sart = "gonderildi = 0 AND $BENIM"
            }
            "yabanci" -> {
                // With no identity, every pending row counts as foreign, as in yabanciSayisi.
                sart = if (ss != null) "gonderildi = 0 AND $YABANCI" else "gonderildi = 0"
            }
            else -> { ss = null }
        }
        while (true) {
            val w = buildString {
                // The condition is parenthesised so its ORs cannot absorb the id bound. Example:
                // sart "gonderildi = 0" with son 4000 gives "(gonderildi = 0) AND id > 4000".
                if (sart != null) { append("("); append(sart); append(") AND ") }
                append("id > "); append(son)
            }
            val sayfa = sorgu(w, ss, "id ASC", 2000)
            // An empty page ends the walk; a short page is still passed to yaz, and the following
            // query then comes back empty.
            if (sayfa.isEmpty()) break
            for (s in sayfa) {
                yaz(s)
                sayi++
            }
            // Pages are ordered by id ASC, so the last row has the largest id, which becomes the
            // next lower bound.
            son = sayfa.last().id
        }
        return sayi
    }

    // Id'ler sayı olduğundan IN (...) listesine doğrudan yazılır.
    private fun idListesi(ids: List<Long>) = ids.joinToString(",")

    /**
     * Sets state 1 on the listed ids whatever their current state.
     */
    fun gonderildiIsaretle(ids: List<Long>) {
        if (ids.isEmpty()) return
        writableDatabase.execSQL("UPDATE ping SET gonderildi = 1 WHERE id IN (${idListesi(ids)})")
    }

    /**
     * Adds one attempt to each listed id, then moves every pending row whose count has reached
     * esik to rejected. The second update is not limited to the ids, so it also catches earlier
     * rows already at the threshold. Example with esik 3: a row at deneme 2 goes to 3 and becomes
     * gonderildi 2.
     */
    fun denemeArtir(ids: List<Long>, esik: Int = 3) {
        if (ids.isEmpty()) return
        val db = writableDatabase
        db.execSQL("UPDATE ping SET deneme = deneme + 1 WHERE id IN (${idListesi(ids)})")
        // Eşik aşıldı → kalıcı "reddedildi" (2) etiketi.
        db.execSQL("UPDATE ping SET gonderildi = 2 WHERE gonderildi = 0 AND deneme >= $esik")
    }

    /** Bekleyen kayıtları kalıcı olarak reddedildi (2) işaretler. */
    fun reddet(ids: List<Long>) {
        if (ids.isEmpty()) return
        // The gonderildi = 0 guard leaves rows that are already sent at 1.
        writableDatabase.execSQL("UPDATE ping SET gonderildi = 2 WHERE gonderildi = 0 AND id IN (${idListesi(ids)})")
    }

    /**
     * Kullanıcısı olmayan bekleyen kayıtları verilen kullanıcıya ve
     * dağıtıma bağlar; güncellenen satır sayısını döner.
     */
    fun sahiplen(kullanici: String, api: String): Int =
        writableDatabase.update("ping", ContentValues().apply {
            // Only pending rows with a null kullanici change; rows tagged with another user keep
            // their tag.
            put("kullanici", kullanici); put("api", api)
        }, "kullanici IS NULL AND gonderildi = 0", null)

    /** Bekleyen kayıtların er/boot yaş bilgisini siler. */
    fun yasBilgisiniSil() {
        // Only pending rows lose er and boot; sent and rejected rows keep them.
        writableDatabase.execSQL(
            "UPDATE ping SET er = NULL, boot = NULL WHERE gonderildi = 0")
    }

    /**
     * Counts ping rows matching where, binding args to the ? placeholders in order starting at
     * index 1, and closes the compiled statement after reading the single value.
     */
    private fun say(where: String, vararg args: String): Long =
        readableDatabase.compileStatement("SELECT COUNT(*) FROM ping WHERE $where")
            .use { st -> args.forEachIndexed { i, v -> st.bindString(i + 1, v) }
                         st.simpleQueryForLong() }

    fun bekleyenSayisi(kullanici: String?, api: String?,
                       enEskiT: Long? = null, enYeniT: Long? = null): Long {
        // Without both identity parts BENIM cannot match, so zero is returned without a query.
        if (kullanici == null || api == null) return 0
        return say("gonderildi = 0 AND $BENIM" + pencere(enEskiT, enYeniT),
                   kullanici, api)
    }

    /** Bize ait olmayan bekleyenlerin sayısı; kimlik yoksa tüm bekleyenler. */
    fun yabanciSayisi(kullanici: String?, api: String?): Long =
        if (kullanici == null || api == null) tumBekleyenSayisi()
        else say("gonderildi = 0 AND $YABANCI", kullanici, api)

    /**
     * Bize ait olup verilen zaman penceresinin dışında kalan bekleyenlerin sayısı.
     */
    fun eskiBekletilenSayisi(kullanici: String?, api: String?,
                             enEskiT: Long?, enYeniT: Long? = null): Long {
        // Counts our pending rows lying outside the window, joining the two bounds with OR.
        // Example: enEskiT 100 and enYeniT 200 give "t < 100 OR t > 200". With neither bound
        // nothing lies outside, so zero is returned.
        if (kullanici == null || api == null) return 0
        val alt = listOfNotNull(
            if (enEskiT != null) "t < $enEskiT" else null,
            if (enYeniT != null) "t > $enYeniT" else null)
        if (alt.isEmpty()) return 0
        return say("gonderildi = 0 AND $BENIM AND (" + alt.joinToString(" OR ") + ")",
                   kullanici, api)
    }

    fun tumBekleyenSayisi(): Long = say("gonderildi = 0")
    fun reddedilenSayisi(): Long = say("gonderildi = 2")
    /**
     * "1 = 1" gives say a condition that matches every row.
     */
    fun toplamSayi(): Long = say("1 = 1")

    /**
     * Age-based deletions run before the row cap, so the cap only removes rows that are still left
     * after them.
     */
    fun temizle() {
        val db = writableDatabase
        val simdi = System.currentTimeMillis()
        // Gönderilmiş kayıtlar 3 gün sonra silinir.
        db.execSQL("DELETE FROM ping WHERE gonderildi = 1 AND olusturma < ${simdi - SAKLA_MS}")

        // Reddedilen kayıtlar 30 gün sonra silinir.
        val redSinir = simdi - RED_SAKLA_MS
        // Counted first so the event message can report the number; the delete and the message are
        // skipped when no rejected row is old enough.
        val eskiRed = say("gonderildi = 2 AND olusturma < $redSinir")
        if (eskiRed > 0) {
            db.execSQL("DELETE FROM ping WHERE gonderildi = 2 AND olusturma < $redSinir")
            olayYaz("temizlik", "${eskiRed} reddedilmiş kayıt 30 gün sonra silindi")
        }
        val toplam = toplamSayi()
        // Example: 200,050 rows give fazla 50, and the 50 oldest sent or rejected rows are deleted
        // first.
        val fazla = toplam - AZAMI_SATIR
        if (fazla > 0) {
            // Önce gönderilmiş/reddedilmiş en eski kayıtlar silinir.
            db.execSQL("DELETE FROM ping WHERE id IN " +
                "(SELECT id FROM ping WHERE gonderildi <> 0 ORDER BY id ASC LIMIT $fazla)")
            // Recounted because fewer than fazla finished rows may have existed. Example: with
            // only 20 finished rows, 30 rows remain over the cap, so the 30 oldest pending rows
            // are deleted.
            val kalan = toplamSayi() - AZAMI_SATIR
            if (kalan > 0) {
                // Yetmezse gönderilmemiş en eski kayıtlar silinir.
                db.execSQL("DELETE FROM ping WHERE id IN " +
                    "(SELECT id FROM ping WHERE gonderildi = 0 ORDER BY id ASC LIMIT $kalan)")
                olayYaz("hata", "depo doldu ($AZAMI_SATIR satır): GÖNDERİLMEMİŞ en eski " +
                    "$kalan kayıt silindi")
                // The overflow is added to the "tasan" counter and an error is recorded through
                // Ayar, using the application context held in uyg.
                Ayar.sayacArtir(uyg, "tasan", kalan)
                Ayar.hataYaz(uyg,
                    "telefon deposu doldu — gönderilmemiş en eski " +
                    "$kalan kayıt silindi")
            }
        }

        // Olay günlüğü son AZAMI_OLAY kayıtla sınırlı tutulur.
        db.execSQL("DELETE FROM olay WHERE id NOT IN " +
            "(SELECT id FROM olay ORDER BY id DESC LIMIT $AZAMI_OLAY)")
    }

    companion object {
        /**
         * 259,200,000 ms is 3 × 86,400,000 and 2,592,000,000 ms is 30 days. Both are compared with
         * olusturma, the insert time, not with t.
         */
        private const val SAKLA_MS = 259_200_000L     // 3 gün
        private const val RED_SAKLA_MS = 2_592_000_000L   // 30 gün

        const val AZAMI_SATIR = 200_000
        const val AZAMI_OLAY = 1000
        /**
         * For non-null arguments, YABANCI matches exactly the rows that BENIM rejects, with a null
         * kullanici counted as foreign. The two filters therefore split the pending rows with no
         * overlap and no gap.
         */
        private const val BENIM = "kullanici = ? AND (api IS NULL OR api = ?)"
        // Başkasının ya da kime ait olduğu bilinmeyenin verisi.
        private const val YABANCI =
            "(kullanici IS NULL OR kullanici <> ? OR (api IS NOT NULL AND api <> ?))"
        @Volatile private var ornek: Depo? = null
        fun al(ctx: Context): Depo = ornek ?: synchronized(this) {
            ornek ?: Depo(ctx).also { ornek = it }
        }
    }

    /** Sütun indeksleri bir kez çözülür, satır başına yeniden aranmaz. */
    private class Kolonlar(c: Cursor) {
        /**
         * The base columns are required; a missing one throws once here rather than on every row.
         */
        val id = c.getColumnIndexOrThrow("id")
        val t = c.getColumnIndexOrThrow("t")
        val lat = c.getColumnIndexOrThrow("lat")
        val lng = c.getColumnIndexOrThrow("lng")
        val acc = c.getColumnIndexOrThrow("acc")
        val spd = c.getColumnIndexOrThrow("spd")
        val hdg = c.getColumnIndexOrThrow("hdg")
        val kaynak = c.getColumnIndexOrThrow("kaynak")
        val olusturma = c.getColumnIndexOrThrow("olusturma")
        val gonderildi = c.getColumnIndexOrThrow("gonderildi")
        val deneme = c.getColumnIndexOrThrow("deneme")
        // Bu kolonlar eski şemada olmayabilir; -1 dönerse alan okunmaz.
        val kullanici = c.getColumnIndex("kullanici")
        val api = c.getColumnIndex("api")
        val er = c.getColumnIndex("er")
        val boot = c.getColumnIndex("boot")

        /**
         * Each nullable column is checked with isNull so that SQL NULL becomes Kotlin null. The
         * four tag columns also yield null when they are absent from the cursor (index -1).
         */
        fun satir(c: Cursor) = Satir(
            id = c.getLong(id), t = c.getLong(t),
            lat = c.getDouble(lat), lng = c.getDouble(lng),
            acc = if (c.isNull(acc)) null else c.getFloat(acc),
            spd = if (c.isNull(spd)) null else c.getFloat(spd),
            hdg = if (c.isNull(hdg)) null else c.getFloat(hdg),
            kaynak = c.getString(kaynak),
            olusturma = c.getLong(olusturma),
            gonderildi = c.getInt(gonderildi),
            deneme = c.getInt(deneme),
            kullanici = if (kullanici < 0 || c.isNull(kullanici)) null else c.getString(kullanici),
            api = if (api < 0 || c.isNull(api)) null else c.getString(api),
            er = if (er < 0 || c.isNull(er)) null else c.getLong(er),
            boot = if (boot < 0 || c.isNull(boot)) null else c.getInt(boot),
        )
    }

    /** Uygulamanın kendi olay günlüğüne bir kayıt yazar (mesaj 500 karaktere kısaltılır). */
    fun olayYaz(tur: String, mesaj: String) {
        // Any insert error is swallowed, so logging from temizle or elsewhere never passes a
        // failure to the caller.
        try {
            writableDatabase.insert("olay", null, ContentValues().apply {
                put("t", System.currentTimeMillis())
                put("tur", tur)
                put("mesaj", mesaj.take(500))
            })
        } catch (_: Exception) { /* günlük asla çökertmez */ }
    }

    /** En yeni [n] olay. */
    fun olaylar(n: Int): List<Map<String, Any>> {
        val out = ArrayList<Map<String, Any>>()
        // Reads by fixed positions 1 to 3, which rely on the olay column order id, t, tur, mesaj
        // from onCreate.
        readableDatabase.query("olay", null, null, null, null, null,
                "id DESC", n.toString()).use { c ->
            while (c.moveToNext()) out += mapOf(
                "t" to c.getLong(1),
                "tur" to c.getString(2),
                "mesaj" to c.getString(3),
            )
        }
        return out
    }

    /**
     * One ping row as read back, where gonderildi is 0 for pending, 1 for sent and 2 for rejected.
     */
    data class Satir(
        val id: Long, val t: Long,
        val lat: Double, val lng: Double,
        val acc: Float?, val spd: Float?, val hdg: Float?,
        val kaynak: String,
        val olusturma: Long, val gonderildi: Int, val deneme: Int,
        val kullanici: String?, val api: String?,
        val er: Long?, val boot: Int?,
    ) {
        /**
         * er and boot are not included, so the map carries no age fields.
         */
        fun toMap(): Map<String, Any?> = mapOf(
            "id" to id, "t" to t, "lat" to lat, "lng" to lng,
            "acc" to acc, "spd" to spd, "hdg" to hdg, "kaynak" to kaynak,
            "olusturma" to olusturma, "gonderildi" to gonderildi,
            "deneme" to deneme, "kullanici" to kullanici, "api" to api)
    }
}
