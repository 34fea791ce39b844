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
 * Shows one account, with its service name and user name editable. Saving hands both to onSave
 * and closes the dialog.
 */
@Composable
fun AccountDetailsDialog(
    account: TOTPInfo,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit
) {
    var name by remember(account) { mutableStateOf(account.name) }
    var usr by remember(account) { mutableStateOf(account.usr) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("账户详情") },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("服务名称") }, singleLine = true)
                OutlinedTextField(value = usr, onValueChange = { usr = it }, label = { Text("用户名") }, singleLine = true)
                Text("类型: ${account.type}  算法: ${account.algorithm}  位数: ${account.digits}  周期: ${account.period}s")
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(name.trim(), usr.trim())
                onDismiss()
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
