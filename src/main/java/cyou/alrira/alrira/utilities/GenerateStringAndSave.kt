package cyou.alrira.alrira.utilities

import android.util.Base64
import android.util.Log

import cyou.alrira.alrira.AlriRa

import e.a.b.h.i_2

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import java.io.File

fun generateStringAndSave( ) {
    val versionBits = 2L
    val version = i_2.a(versionBits, 6)
    val currentTime = System.currentTimeMillis() / 100 // compute deciseconds since 1970.
    val createdTimeBits = currentTime
    val createdTime = i_2.a(createdTimeBits, 36)
    val updatedTime = createdTime
    val cmpIdBits = 14L
    val cmpId = i_2.a(cmpIdBits, 12)
    val cmpVersionBits = 1L
    val cmpVersion = i_2.a(cmpVersionBits, 12)
    val consentScreenBits = 1L
    val consentScreen = i_2.a(consentScreenBits, 6)
    val consentLanguageFirstBits = 4L
    val consentLanguageSecondBits = 13L
    val consentLanguage = i_2.a(consentLanguageFirstBits, 6) + i_2.a(consentLanguageSecondBits, 6)
    val vendorListVersionBits = 57L
    val vendorListVersion = i_2.a(vendorListVersionBits, 12)
    val policyVersionBits = 2L
    val policyVersion = i_2.a(policyVersionBits, 6)
    val encodingType = "0"
    val defaultConsent = "0"
    val bits = "000000000000" + "111111111111111111111111" + "000000000000000000000000"

    val purposeIdBits = 19L
    val purposeId = i_2.a(purposeIdBits, 6)

    val restrictionTypeBits = 17L
    val restrictionType = i_2.a(restrictionTypeBits, 6)

    val randomVendorIdBits = 459L
    val randomVendorId = i_2.a(randomVendorIdBits, 16)

    val numRangesBits = 1L
    val numRanges = i_2.a(numRangesBits, 12)

    val vendorIdRangeStartBits = 0L
    val vendorIdRangeStart = i_2.a(vendorIdRangeStartBits, 16)

    val vendorIdRangeEndBits = 459L
    val vendorIdRangeEnd = i_2.a(vendorIdRangeEndBits, 16)

    // Second vendor range block, written with the same values as the first one.
    val interestVendorId = i_2.a(randomVendorIdBits, 16)

    val interestRangeCountBits = 1L
    val interestRangeCount = i_2.a(interestRangeCountBits, 12)

    val interestRangeStart = i_2.a(vendorIdRangeStartBits, 16)

    val interestRangeEnd = i_2.a(vendorIdRangeEndBits, 16)

    // Bit string of the consent data.
    val gdprConsentData = version + createdTime + updatedTime + cmpId + cmpVersion + consentScreen + consentLanguage + vendorListVersion + policyVersion + encodingType + defaultConsent + bits + "0" + purposeId + restrictionType + randomVendorId + "1" + numRanges + "1" + vendorIdRangeStart + vendorIdRangeEnd + interestVendorId + "1" + interestRangeCount + "1" + interestRangeStart + interestRangeEnd

    var fixedGdprConsentData = gdprConsentData

    // Fill string with extra 0 until is divisible by 8.
    while (fixedGdprConsentData.length % 8 != 0) {
        fixedGdprConsentData += "0"
    }

    // Then extract each byte from fixedGdprConsentData
    val bytes = mutableListOf<Byte>()

    var step = 8
    var start = 0
    while (start < fixedGdprConsentData.length) {
        val end = start + step
        val binary = fixedGdprConsentData.substring(start, end)
        bytes.add(binary.toInt(2).toByte())
        start += step
    }

    // Encode using base 64.
    val encoded = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)

    val base64GDPRConsent = encoded.split("=")[0].replace("+", "-").replace("/", "_")

    Log.d("AlriRa", "GDPR Consent String  = $base64GDPRConsent")

    try
        {
            val f = File(AlriRa.getDataDirectory().absolutePath + "/gdpr.json")
            f.writeText(Json.encodeToString(GDPRString(base64GDPRConsent)))
    }
    catch ( e : Exception)
    {
        Log.d("AlriRa", Log.getStackTraceString(e))
    }
}
