package cn.tormera.band.TOTPauthenticator

import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import cn.tormera.band.TOTPauthenticator.utils.LocalAccountManager
import java.io.BufferedReader
import java.io.InputStreamReader

class MainActivity : ComponentActivity() {
    
    private lateinit var localAccountManager: LocalAccountManager

    private fun handleFileImport(uri: Uri) {
        val importedAccounts = mutableListOf<TOTPInfo>()

        try {
            log("📁 开始解析导入文件...")
            // If the stream cannot be opened, nothing is parsed and the empty-list branch reports
            // that no valid accounts were found.
            contentResolver.openInputStream(uri)?.use { inputStream ->
                BufferedReader(InputStreamReader(inputStream)).use { reader ->
                    val content = reader.readText()

                    log("📄 文件内容长度: ${content.length} 字符")

                    val otpAuthUris = extractOtpAuthUris(content)
                    log("🔍 找到 ${otpAuthUris.size} 个潜在的TOTP URI")

                    otpAuthUris.forEachIndexed { index, uriString ->
                        try {
                            log("🔄 处理第 ${index + 1} 个URI...")
                            // The log shows only the first 100 characters of long links.
                            log("📝 URI内容: ${uriString.take(100)}...")

                            // 优先尝试Steam JSON格式解析
                            val steamAccount = parseSteamJson(uriString)
                            if (steamAccount != null) {
                                log("🎮 识别为Steam账户")
                                // 检查是否已存在相同的账户
                                val existingAccount = importedAccounts.find {
                                    // Different link strings can still describe the same account,
                                    // so duplicates are checked by name and key within this file.
                                    it.name == steamAccount.name && it.key == steamAccount.key
                                }
                                if (existingAccount == null) {
                                    importedAccounts.add(steamAccount)
                                    log("✅ 成功添加Steam账户: ${steamAccount.name}")
                                } else {
                                    log("⚠️ Steam账户已存在，跳过: ${steamAccount.name}")
                                }
                            } else {
                                // 尝试标准otpauth格式解析
                                val otpAccount = parseOtpAuthUrl(uriString)
                                if (otpAccount != null) {
                                    log("🔐 识别为TOTP账户")
                                    // 检查是否已存在相同的账户
                                    val existingAccount = importedAccounts.find {
                                        it.name == otpAccount.name && it.key == otpAccount.key
                                    }
                                    if (existingAccount == null) {
                                        importedAccounts.add(otpAccount)
                                        log("✅ 成功添加TOTP账户: ${otpAccount.name}")
                                    } else {
                                        log("⚠️ TOTP账户已存在，跳过: ${otpAccount.name}")
                                    }
                                } else {
                                    log("❌ 无法解析URI: ${uriString.take(50)}...")
                                }
                            }
                        } catch (e: Exception) {
                            // One bad entry is only logged, and the loop goes on with the
                            // remaining entries.
                            log("❌ 解析第 ${index + 1} 个URI时出错: ${e.message}")
                            // 继续处理其他URI，不因为单个错误中断整个导入
                        }
                    }
                }
            }

            log("📊 解析完成，共找到 ${importedAccounts.size} 个有效账户")

            if (importedAccounts.isNotEmpty()) {
                // 保存到本地存储，添加错误处理
                try {
                    log("💾 开始保存账户到本地...")
                    var successCount = 0
                    importedAccounts.forEach { account ->
                        try {
                            localAccountManager.addAccount(account)
                            // successCount counts only saves that did not throw, so the toast can
                            // report fewer accounts than were parsed.
                            successCount++
                            log("✅ 账户保存成功: ${account.name} ($successCount/${importedAccounts.size})")
                        } catch (e: Exception) {
                            log("❌ 账户保存失败: ${account.name} - ${e.message}")
                            // 继续保存其他账户
                        }
                    }

                    // 重新加载显示
                    log("🔄 重新加载账户列表...")
                    // The list is reloaded even when some saves failed, so it shows whatever was
                    // actually stored.
                    loadAccounts()

                    log("📊 导入完成: 成功保存 $successCount/${importedAccounts.size} 个账户")
                    Toast.makeText(this, "成功导入 $successCount 个账户", Toast.LENGTH_SHORT).show()

                } catch (e: Exception) {
                    log("❌ 保存账户时发生错误: ${e.message}")
                    Toast.makeText(this, "保存账户时发生错误: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } else {
                log("❌ 文件中未找到有效的TOTP账户")
                Toast.makeText(this, "文件中未找到有效的TOTP账户", Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            log("❌ 文件导入失败: ${e.message}")
            log("📍 错误堆栈: ${e.stackTraceToString()}")
            Toast.makeText(this, "文件导入失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    private fun extractOtpAuthUris(content: String): List<String> {
        // The three passes below often match the same link, for example a quoted link found by
        // both the bare and quoted patterns; the set keeps one copy per identical cleaned string.
        val uris = mutableSetOf<String>() // 使用Set避免重复

        try {
            log("🔍 开始智能URI提取...")

            // 1. 首先检查是否是Steam JSON格式
            val trimmedContent = content.trim()
            if (trimmedContent.startsWith("{") && trimmedContent.endsWith("}")) {
                try {
                    log("📄 检测到JSON格式，验证是否为Steam JSON...")
                    val jsonObject = org.json.JSONObject(trimmedContent)
                    if (jsonObject.has("shared_secret") && jsonObject.has("account_name")) {
                        uris.add(trimmedContent)
                        log("🎮 识别为完整Steam JSON格式，跳过其他URI提取方式")
                        // A whole-file Steam JSON object is returned as the only entry, so otpauth
                        // links inside it are never extracted or imported separately.
                        return uris.toList() // 只返回Steam JSON，避免误识别其他URI
                    } else {
                        log("⚠️ JSON格式但非Steam格式，继续其他提取方式")
                    }
                } catch (e: Exception) {
                    log("⚠️ JSON解析失败，尝试其他格式: ${e.message}")
                }
            }

            // 2. 只有在不是Steam JSON的情况下，才查找标准的 otpauth:// URI
            log("🔗 开始提取标准otpauth URI...")
            // The match stops at whitespace, quotes, braces and brackets, so a link embedded in
            // JSON or prose ends at its delimiter.
            val otpAuthPattern = Regex("otpauth://totp/[^\\s\\n\\r\"'{}\\[\\]]+", RegexOption.IGNORE_CASE)
            otpAuthPattern.findAll(content).forEach { match ->
                val uri = match.value
                val cleanedUri = cleanAndDecodeUri(uri)
                if (cleanedUri.isNotEmpty() && isValidOtpAuthUri(cleanedUri)) {
                    uris.add(cleanedUri)
                    log("🔗 直接找到URI: ${cleanedUri.take(50)}...")
                }
            }

            // 3. 查找JSON格式中的 uri 字段
            val jsonUriPattern = Regex("\"uri\"\\s*:\\s*\"([^\"]+)\"", RegexOption.IGNORE_CASE)
            jsonUriPattern.findAll(content).forEach { match ->
                val uri = match.groupValues[1]
                val cleanedUri = cleanAndDecodeUri(uri)
                if (cleanedUri.startsWith("otpauth://totp/", ignoreCase = true) && isValidOtpAuthUri(cleanedUri)) {
                    uris.add(cleanedUri)
                    log("🔗 JSON中找到URI: ${cleanedUri.take(50)}...")
                }
            }

            // 4. 查找引号包围的URI
            val quotedUriPattern = Regex("[\"']otpauth://totp/[^\"']+[\"']", RegexOption.IGNORE_CASE)
            quotedUriPattern.findAll(content).forEach { match ->
                val uri = match.value.trim('"', '\'')
                val cleanedUri = cleanAndDecodeUri(uri)
                if (cleanedUri.isNotEmpty() && isValidOtpAuthUri(cleanedUri)) {
                    uris.add(cleanedUri)
                    log("🔗 引号中找到URI: ${cleanedUri.take(50)}...")
                }
            }

        } catch (e: Exception) {
            log("❌ 提取URI时出错: ${e.message}")
        }

        log("🔍 URI提取完成，总共找到 ${uris.size} 个不重复的有效URI")
        return uris.toList()
    }

    // 验证URI是否为有效的otpauth格式
    private fun isValidOtpAuthUri(uri: String): Boolean {
        return try {
            val parsedUri = Uri.parse(uri)
            parsedUri.scheme?.equals("otpauth", ignoreCase = true) == true &&
            parsedUri.host?.equals("totp", ignoreCase = true) == true &&
            parsedUri.getQueryParameter("secret")?.isNotEmpty() == true
        } catch (e: Exception) {
            false
        }
    }

    // 清理和解码URI
    private fun cleanAndDecodeUri(rawUri: String): String {
        return try {
            // URL解码和字符替换
            rawUri.trim()
                .replace("\\u0026", "&")
                .replace("\\u003D", "=")
                .replace("\\u003F", "?")
                .replace("\\u0023", "#")
                .replace("\\u002F", "/")
                .replace("\\u003A", ":")
                .let { java.net.URLDecoder.decode(it, "UTF-8") }
                .removePrefix("\"")
                .removeSuffix("\"")
                .removePrefix("'")
                .removeSuffix("'")
                .let { if (it.startsWith("otpauth://", ignoreCase = true)) it else "" }
        } catch (e: Exception) {
            log("⚠️ URI解码失败: ${e.message}")
            // A malformed percent escape makes decoding throw; the raw text is then kept and must
            // still pass isValidOtpAuthUri to be accepted.
            rawUri // 返回原始URI，让后续验证来处理
        }
    }

}
