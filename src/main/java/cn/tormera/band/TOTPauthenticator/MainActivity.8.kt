package cn.tormera.band.TOTPauthenticator

import android.widget.Toast
import androidx.activity.ComponentActivity
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import cn.tormera.band.TOTPauthenticator.utils.LocalAccountManager
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    /**
     * This must be assigned before handleQRCode runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var localAccountManager: LocalAccountManager


    /**
     * 解析Steam JSON数据
     */
    private fun parseSteamJson(jsonString: String): TOTPInfo? {
        // Every failure path returns null, and nothing is thrown to the caller.
        try {
            log("🎮 开始解析Steam JSON...")

            // 尝试解析JSON
            if (jsonString.startsWith("{") && jsonString.endsWith("}")) {
                log("📄 尝试解析JSON对象...")
                val json = JSONObject(jsonString)
                log("✅ JSON解析成功")

                // 检查Steam特有的字段
                val hasSharedSecret = json.has("shared_secret")
                val hasAccountName = json.has("account_name")

                if (hasSharedSecret && hasAccountName) {
                    // 提取基本信息
                    var accountName = json.getString("account_name")
                    log("📝 账户名: $accountName")

                    var secret: String? = null
                    var serviceName: String = "Steam"

                    // 检查是否有URI字段（优先使用）
                    if (json.has("uri")) {
                        log("🔗 找到URI字段，从中提取secret...")
                        val uri = json.getString("uri")
                        // 只记录查询参数之前的部分，避免把secret写入日志
                        log("📝 URI内容: ${uri.substringBefore('?')}")

                        // 解析URI格式: otpauth://totp/Steam:<账户名>?secret=ABCDEFGHABCDEFGHABCDEFGH&issuer=Steam&algorithm=SHA1&digits=5&period=30
                        try {
                            val uriObj = android.net.Uri.parse(uri)
                            secret = uriObj.getQueryParameter("secret")

                            if (!secret.isNullOrEmpty()) {
                                log("🔑 从URI提取到secret")
                            }

                            // 尝试从URI解析服务名和用户名
                            val path = uriObj.path?.removePrefix("/")
                            if (path != null && path.contains(":")) {
                                // With limit = 2, only the first colon splits, so "Steam:a:b"
                                // gives service "Steam" and account "a:b".
                                val parts = path.split(":", limit = 2)
                                serviceName = parts[0].trim()
                                accountName = parts[1].trim()
                                log("📝 从URI解析到服务名: $serviceName, 用户名: $accountName")
                            }
                        } catch (e: Exception) {
                            log("⚠️ URI解析失败: ${e.message}")
                        }
                    }

                    // 如果URI中没有找到secret，尝试使用shared_secret
                    if (secret.isNullOrEmpty()) {
                        log("⚠️ URI中未找到secret，尝试使用shared_secret作为后备")
                        val sharedSecret = json.getString("shared_secret")

                        // 检查是否是Base64格式（Steam通常使用Base32的secret）
                        if (sharedSecret.contains("+") || sharedSecret.contains("/") || sharedSecret.contains("=")) {
                            log("🔐 shared_secret似乎是Base64格式，但Steam通常使用Base32 secret")
                            return null
                        } else {
                            secret = sharedSecret
                            log("🔑 使用shared_secret作为secret")
                        }
                    }

                    // 如果有有效的secret，创建TOTPInfo
                    if (!secret.isNullOrBlank()) {
                        // Only the secret's length is logged, never its value.
                        log("📝 最终解析结果: 服务=$serviceName, 用户=$accountName, secret长度=${secret.length}")

                        // Steam Guard 默认配置
                        val info = TOTPInfo(
                            name = serviceName,
                            accountName = accountName,
                            secret = secret,
                            algorithm = "SHA1",  // Steam使用SHA1
                            digits = 5,          // Steam使用5位验证码
                            period = 30,         // 标准30秒
                            type = "steam"       // 类型标记为steam
                        )

                        log("✅ Steam账户创建成功")
                        return info
                    } else {
                        log("❌ 未找到有效的secret，无法创建Steam账户")
                        return null
                    }
                } else {
                    log("⚠️ 缺少Steam必需字段 (shared_secret 或 account_name)，跳过")
                    return null
                }
            } else {
                log("⚠️ 不是JSON格式，跳过Steam解析")
                return null
            }
        } catch (e: Exception) {
            log("❌ 解析Steam JSON失败: ${e.message}")
            log("📍 Steam JSON解析错误堆栈: ${e.stackTraceToString()}")
            return null
        }
    }

    /**
     * 处理二维码
     */
    private fun handleQRCode(qrCode: String) {
        try {
            val info = parseOtpAuthUrl(qrCode)
            if (info != null) {
                // The account is added before the list is reloaded, so the reload shows the new
                // entry.
                localAccountManager.addAccount(info)
                loadAccounts()
                log("✅ 扫码添加账户: ${info.name}")
                Toast.makeText(this, "账户添加成功", Toast.LENGTH_SHORT).show()
            } else {
                log("❌ 无效的二维码")
                Toast.makeText(this, "无效的二维码", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            log("❌ 解析二维码失败: ${e.message}")
            Toast.makeText(this, "解析二维码失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 解析OTP认证URL - 支持issuer参数
     */
    private fun parseOtpAuthUrl(url: String): TOTPInfo? {
        // The scheme check ignores case, and only totp URIs are accepted; any other text,
        // including Steam JSON, returns null here.
        if (!url.startsWith("otpauth://totp/", true)) return null

        return try {
            val uri = android.net.Uri.parse(url)
            val pathPart = uri.path?.removePrefix("/") ?: return null  // "服务名:用户名" 或 "用户名"

            // 1. 提取 secret
            val secret = uri.getQueryParameter("secret") ?: return null

            // 2. 提取 issuer 参数
            val issuerParam = uri.getQueryParameter("issuer")?.trim()

            // 3. 调试日志
            log("🔍 解析URI: path=$pathPart, issuer=$issuerParam")

            // 4. 解析服务名和用户名
            var (serviceName, accountName) = if (pathPart.contains(":")) {
                val parts = pathPart.split(":", limit = 2)
                val service = parts[0].trim()
                val user = if (parts.size > 1) parts[1].trim() else ""

                // 如果 issuer 参数提供了服务名，使用它而不是 path 中的服务名
                val finalService = if (!issuerParam.isNullOrEmpty()) issuerParam else service
                Pair(finalService, user)
            } else {
                // 如果没有冒号，使用 issuer 作为服务名
                if (!issuerParam.isNullOrEmpty()) {
                    Pair(issuerParam, pathPart.trim())
                } else {
                    Pair(pathPart.trim(), "")
                }
            }

            // 5. 清理 accountName
            if (serviceName.equals(accountName, true) || accountName.isEmpty()) {
                accountName = ""
            }

            // 6. 确保 serviceName 不为空
            if (serviceName.isEmpty()) {
                serviceName = "Unknown Service"
            }

            // 从URI获取参数值
            val algorithm = uri.getQueryParameter("algorithm") ?: "SHA1"
            // A missing or non-numeric value falls back to the default, so "digits=abc" gives 6.
            val digits = uri.getQueryParameter("digits")?.toIntOrNull() ?: 6
            val period = uri.getQueryParameter("period")?.toIntOrNull() ?: 30

            log("📝 解析结果: 服务=$serviceName, 用户=$accountName, 算法=$algorithm, 位数=$digits")

            TOTPInfo(
                name = serviceName,
                accountName = accountName,
                secret = secret,
                algorithm = algorithm,
                digits = digits,
                period = period,
                type = if (serviceName.equals("Steam", true)) "steam" else "totp"
            )
        } catch (e: Exception) {
            log("❌ 解析TOTP URL失败: ${e.message}")
            null
        }
    }
}
