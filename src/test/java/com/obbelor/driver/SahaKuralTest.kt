/*
 * Checks the field rules without any screens. degisenler keeps only the corrected rows whose
 * values differ from the record's items. Kimlik.tarihYYMMDD and Kimlik.Mrz vet the typed ID data.
 * Kimlik.oku must report a card lost mid-read as Kimlik.Hata.Koptu. For that last test, a
 * Robolectric shadow replaces IsoDep's transceive and scripts it by command byte, so the reader
 * meets a card that answers two commands and then disappears.
 */
package com.obbelor.driver

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import com.obbelor.driver.saha.Duzeltme
import com.obbelor.driver.saha.Kimlik
import com.obbelor.driver.saha.degisenler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

/** The rules the handover signing rests on: only changed rows are sent, typed dates, the MRZ pre-check, a lost card. */
@RunWith(RobolectricTestRunner::class)
class SahaKuralTest {

    @Test
    fun degisenlerYalnizFarkliSatirlar() {
        // Rows are addressed by their position in the items array, so the corrections below use 0,
        // 1 and 2.
        val tutanak = JSONObject(
            """{"items":[{"qty":1,"state":"IYI","note":null},{"qty":2,"state":"IYI"},{"qty":1,"state":"YENI","note":"kutuda"}]}"""
        )
        val duzeltmeler = mapOf(
            2 to Duzeltme(1, "YENI", "kutuda"),   // same as the row: not sent
            1 to Duzeltme(1, "IYI", null),        // count changed
            0 to Duzeltme(1, "IYI", "çizik"),     // note added
            5 to Duzeltme(3, "YOK", null),        // no such row
        )
        // The result comes out ordered by row index even though the map lists 2 before 1 and 0.
        // Row 2 matches exactly and index 5 has no row, so both drop out.
        assertEquals(listOf(0, 1), degisenler(tutanak, duzeltmeler).map { it.first })
        // A change of state alone is enough to send row 0, and the pair carries the correction
        // exactly as given.
        assertEquals(listOf(0 to Duzeltme(1, "YOK", null)), degisenler(tutanak, mapOf(0 to Duzeltme(1, "YOK", null))))
        // A record with no items yields nothing, whatever corrections are passed.
        assertTrue(degisenler(JSONObject(), duzeltmeler).isEmpty())
    }

    @Test
    fun tarihYYMMDDVeMrzTamam() {
        // A four-digit year keeps its last two digits and a two-digit year passes through
        // unchanged, so both give 900315.
        assertEquals("900315", Kimlik.tarihYYMMDD("15.03.1990"))
        assertEquals("900315", Kimlik.tarihYYMMDD("15.03.90"))
        // Slashes are accepted as separators as well as dots.
        assertEquals("300101", Kimlik.tarihYYMMDD("01/01/2030"))
        assertNull(Kimlik.tarihYYMMDD("15.13.1990"))  // month 13
        assertNull(Kimlik.tarihYYMMDD("00.03.1990"))  // day 0
        assertNull(Kimlik.tarihYYMMDD("1.3.1990"))    // six digits read as 13.19.90
        assertNull(Kimlik.tarihYYMMDD(""))

        // The tests show document numbers of 8 or 9 characters accepted and 7 or 10 refused, with
        // both dates required to be six characters.
        assertTrue(Kimlik.Mrz("A12B34567", "900315", "300101").tamam)
        assertTrue(Kimlik.Mrz("A12B3456", "900315", "300101").tamam)
        assertFalse(Kimlik.Mrz("A12B345", "900315", "300101").tamam)
        assertFalse(Kimlik.Mrz("A12B345678", "900315", "300101").tamam)
        assertFalse(Kimlik.Mrz("A12B34567", "", "300101").tamam)     // a date tarihYYMMDD refused
        assertFalse(Kimlik.Mrz("A12B34567", "900315", "30010").tamam)
    }

    /** An ID card with no PACE whose applet opens, then leaves the reader at BAC's first command. */
    @Implements(IsoDep::class)
    class KopanKart : ShadowIsoDep() {
        /**
         * Dispatches on the command's instruction byte (index 1) and, for SELECT, its P1 byte
         * (index 2). A select by name gets 9000 and any other SELECT gets 6A82. Anything else
         * throws TagLostException.
         */
        @Implementation
        override fun transceive(data: ByteArray): ByteArray = when {
            data[1] == 0xA4.toByte() && data[2] == 0x04.toByte() -> byteArrayOf(0x90.toByte(), 0)   // SELECT applet
            data[1] == 0xA4.toByte() -> byteArrayOf(0x6A, 0x82.toByte())                           // no EF.CardAccess
            else -> throw TagLostException("Tag was lost.")
        }
    }

    @Test
    @Config(shadows = [KopanKart::class])
    fun bacSirasindaKartCekilirseKoptu() {
        // A mock tag that offers only ISO-DEP, so the reader opens it as IsoDep and every command
        // goes through KopanKart.
        val tag = Tag.createMockTag(byteArrayOf(1), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
        // The TagLostException raised on the first command after the SELECTs must reach the caller
        // as Kimlik.Hata.Koptu.
        assertThrows(Kimlik.Hata.Koptu::class.java) { Kimlik.oku(tag, Kimlik.Mrz("A12B34567", "900315", "300101")) }
    }
}
