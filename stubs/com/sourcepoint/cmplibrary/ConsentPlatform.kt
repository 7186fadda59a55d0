// Stand-in for the consent platform (Sourcepoint): shows the property's consent message as a dialog and answers with the
// user's choice as the platform's campaign JSON. The vendors and categories it asks about come from setVendorList or
// from the JSON file named by the system property sourcepoint.vendorlist.file ({"vendors": [...], "categories": [...]}).
package com.sourcepoint.cmplibrary

import android.app.Activity
import android.app.Dialog
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.sourcepoint.cmplibrary.exception.CampaignType
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.WeakHashMap

object ConsentPlatform {
    private const val TAG = "ConsentPlatform"
    const val VENDOR_LIST_PROPERTY = "sourcepoint.vendorlist.file"
    @Volatile private var vendorList: JSONObject? = null
    private val shown = WeakHashMap<Activity, Dialog>()

    /** Sets the vendors and categories the message asks about; null falls back to the file property. */
    @JvmStatic fun setVendorList(vendors: List<String>?, categories: List<String> = emptyList()) {
        vendorList = vendors?.let { JSONObject().put("vendors", JSONArray(it)).put("categories", JSONArray(categories)) }
    }

    /** Shows the message unless it is showing; [onAnswer] gets the campaign's answer once the user accepts or rejects all. */
    fun showMessage(activity: Activity, accountId: Int, propertyName: String, campaign: CampaignType, onAnswer: (String) -> Unit) {
        if (shown[activity]?.isShowing == true) return
        val list = vendorList ?: System.getProperty(VENDOR_LIST_PROPERTY)?.let(::File)?.takeIf { it.isFile }
            ?.let { JSONObject(it.readText()) } ?: JSONObject()
        val vendors = list.optJSONArray("vendors").strings()
        val categories = list.optJSONArray("categories").strings()
        Log.d(TAG, "message for $propertyName ($accountId, $campaign): ${vendors.size} vendors, ${categories.size} categories")
        // The message is a plain AlertDialog listing the categories and vendors, whereas the real
        // library renders its message in a WebView.
        shown[activity] = AlertDialog.Builder(activity)
            .setTitle(propertyName)
            .setMessage((categories + vendors).joinToString("\n"))
            .setPositiveButton("Accepter alle") { _, _ -> onAnswer(answer(accountId, campaign, vendors, categories)) }
            .setNegativeButton("Afvis alle") { _, _ -> onAnswer(answer(accountId, campaign, vendors, null)) }
            .setCancelable(false)
            .show()
    }

    /** The user's answer: every vendor granted and every category accepted, or none when [categories] is null. */
    private fun answer(accountId: Int, campaign: CampaignType, vendors: List<String>, categories: List<String>?): String {
        val uuid = UUID.randomUUID().toString()
        val grants = JSONObject(vendors.associateWith { categories != null })
        val accepted = JSONArray(categories.orEmpty())
        // Here euconsent is Base64 of the account id and the JSON, not the IAB TCF consent string
        // the real service sends.
        val euconsent = Base64.getUrlEncoder().withoutPadding().encodeToString("$accountId$grants$accepted".toByteArray())
        return JSONObject().put("uuid", uuid).put("type", campaign.name)
            .put("userConsent", JSONObject().put("uuid", uuid).put("euconsent", euconsent).put("applies", true)
                .put("vendorGrants", grants).put("acceptedCategories", accepted))
            .put("localState", JSONObject().put("accountId", accountId)).toString()
    }

    private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else List(length()) { getString(it) }
}
