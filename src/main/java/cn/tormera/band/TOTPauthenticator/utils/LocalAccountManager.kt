/*
 * Stores the list of TOTPInfo accounts as one JSON array string under a single key in private
 * SharedPreferences. Every method that changes accounts loads the whole list through loadAccounts,
 * edits it in memory and writes the whole list back through saveAccounts. The only exception is
 * clearAllAccounts, which deletes the key. Accounts are matched by key and name, and updateAccount
 * also matches by usr.
 */
package cn.tormera.band.TOTPauthenticator.utils

import android.content.Context
import android.content.SharedPreferences
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import org.json.JSONArray
import org.json.JSONObject

class LocalAccountManager(private val context: Context) {
    companion object {
        private const val PREFS_NAME = "totp_accounts"
        private const val KEY_ACCOUNTS = "accounts"
    }

    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Each account becomes one object with seven fields, and the array string replaces any earlier
     * value. apply() updates the in-memory preferences at once and writes to disk in the
     * background. If serialization throws, the stack trace is printed and nothing is stored.
     */
    fun saveAccounts(accounts: List<TOTPInfo>) {
        try {
            val jsonArray = JSONArray()
            accounts.forEach { account ->
                val jsonObject = JSONObject().apply {
                    put("name", account.name)
                    put("usr", account.usr)
                    put("key", account.key)
                    put("algorithm", account.algorithm)
                    put("digits", account.digits)
                    put("period", account.period)
                    put("type", account.type)
                }
                jsonArray.put(jsonObject)
            }
            sharedPrefs.edit().putString(KEY_ACCOUNTS, jsonArray.toString()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The catch wraps the whole loop, so one malformed entry, or one missing name, usr or key,
     * makes the method return an empty list. When algorithm, digits, period or type is absent, it
     * falls back to SHA1, 6, 30 or "totp".
     */
    fun loadAccounts(): List<TOTPInfo> {
        return try {
            val jsonString = sharedPrefs.getString(KEY_ACCOUNTS, null) ?: return emptyList()
            val jsonArray = JSONArray(jsonString)
            val accounts = mutableListOf<TOTPInfo>()
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val account = TOTPInfo(
                    name = jsonObject.getString("name"),
                    usr = jsonObject.getString("usr"),
                    key = jsonObject.getString("key"),
                    algorithm = jsonObject.optString("algorithm", "SHA1"),
                    digits = jsonObject.optInt("digits", 6),
                    period = jsonObject.optInt("period", 30),
                    type = jsonObject.optString("type", "totp")
                )
                accounts.add(account)
            }
            accounts
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    fun addAccount(account: TOTPInfo) {
        val currentAccounts = loadAccounts().toMutableList()
        // A stored entry with the same key and name is replaced in place and keeps its position.
        // usr is not compared, so an account that differs only in usr overwrites the existing one.
        val existingIndex = currentAccounts.indexOfFirst { it.key == account.key && it.name == account.name }

        if (existingIndex >= 0) {
            currentAccounts[existingIndex] = account
        } else {
            currentAccounts.add(account)
        }

        saveAccounts(currentAccounts)
    }

    fun removeAccount(account: TOTPInfo) {
        val currentAccounts = loadAccounts().toMutableList()
        // This removes every entry whose key and name match, including duplicates, whatever their
        // usr. If nothing matches, the same list is written back.
        currentAccounts.removeAll { it.key == account.key && it.name == account.name }
        saveAccounts(currentAccounts)
    }

    fun updateAccount(originalAccount: TOTPInfo, newServiceName: String, newUsername: String) {
        val currentAccounts = loadAccounts().toMutableList()
        // usr must match here as well, unlike addAccount and removeAccount. If no entry matches,
        // nothing is written. The copy takes its key, algorithm, digits, period and type from
        // originalAccount.
        val index = currentAccounts.indexOfFirst { it.key == originalAccount.key && it.name == originalAccount.name && it.usr == originalAccount.usr }

        if (index >= 0) {
            currentAccounts[index] = originalAccount.copy(name = newServiceName, usr = newUsername)
            saveAccounts(currentAccounts)
        }
    }

    fun clearAllAccounts() {
        sharedPrefs.edit().remove(KEY_ACCOUNTS).apply()
    }

    fun addAccounts(newAccounts: List<TOTPInfo>) {
        val currentAccounts = loadAccounts().toMutableList()

        // Each new account is checked against the list as it grows, so within newAccounts a later
        // duplicate overwrites an earlier one. Storage is written only once, at the end.
        newAccounts.forEach { newAccount ->
            val existingIndex = currentAccounts.indexOfFirst { it.key == newAccount.key && it.name == newAccount.name }
            if (existingIndex >= 0) {
                currentAccounts[existingIndex] = newAccount
            } else {
                currentAccounts.add(newAccount)
            }
        }

        saveAccounts(currentAccounts)
    }
}
