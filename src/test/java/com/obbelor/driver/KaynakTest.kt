/*
 * Checks that constants in the generated R classes resolve to real resources under Robolectric:
 * strings, raw sounds, a style, a drawable, a color and two file-provider path XMLs, one of them
 * from the konum module's own R class. The yollar helper reads a path XML into its list of paths,
 * so each directory can be compared as a plain list.
 */
package com.obbelor.driver

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParser

/** Each kind of resource that R.java names resolves through its pinned id. */
@RunWith(RobolectricTestRunner::class)
class KaynakTest {
    private val c: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun sabitKimliklerKaynaklarinaCikar() {
        assertTrue(c.getString(R.string.app_name).isNotBlank())
        assertTrue(c.getString(R.string.google_app_id).startsWith("1:"))
        // The raw sound must be more than 1000 bytes, so an empty or cut-off asset fails; use
        // closes the stream after reading.
        assertTrue(c.resources.openRawResource(R.raw.ses_yeni_is).use { it.readBytes().size } > 1000)
        assertEquals("raw", c.resources.getResourceTypeName(R.raw.ses_mesaj))
        assertEquals("Tema", c.resources.getResourceEntryName(R.style.Tema))
        assertEquals("notification_icon", c.resources.getResourceEntryName(R.drawable.notification_icon))
        assertEquals(R.drawable.notification_icon, c.resources.getIdentifier("notification_icon", "drawable", c.packageName))
        // getColor returns a signed ARGB Int, so the expected 0xFFF57C00 Long literal is narrowed
        // with toInt before comparing.
        assertEquals(0xFFF57C00.toInt(), c.getColor(R.color.notification_icon_color))
        assertEquals(listOf("kamera/", "foto/"), yollar(R.xml.foto_yollari))
        assertEquals(listOf("ks3_disa/"), yollar(com.obbelor.konum.R.xml.ks3konum_dosya_yollari))
    }

    /**
     * Collects the path attribute of each start tag except the root paths element, in document
     * order; for foto_yollari that gives kamera/ then foto/.
     */
    private fun yollar(id: Int): List<String> {
        val p = c.resources.getXml(id)
        val l = mutableListOf<String>()
        while (p.next() != XmlPullParser.END_DOCUMENT)
            if (p.eventType == XmlPullParser.START_TAG && p.name != "paths") l += p.getAttributeValue(null, "path")
        return l
    }
}
