package cn.tormera.band.TOTPauthenticator.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo

/**
 * Service name, account name and Base32 secret. The add button stays disabled until the service
 * name and the secret are filled.
 */
@Composable
fun ManualAddDialog(
    onDismiss: () -> Unit,
    onAddAccount: (TOTPInfo) -> Unit
) {
    var name by remember { mutableStateOf("") }
    var usr by remember { mutableStateOf("") }
    var secret by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("手动添加账户") },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("服务名称") }, singleLine = true)
                OutlinedTextField(value = usr, onValueChange = { usr = it }, label = { Text("账户名") }, singleLine = true)
                OutlinedTextField(value = secret, onValueChange = { secret = it }, label = { Text("密钥") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onAddAccount(TOTPInfo(name = name.trim(), usr = usr.trim(), key = secret.trim())) },
                enabled = name.isNotBlank() && secret.isNotBlank()
            ) { Text("添加") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
