/*
 * After a 50 ms suspend, clears the add-button pressed flag, then invokes onAddClick.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun FloatingActionButtonsAddDelay(
    onAddClick: () -> Unit,
    addButtonPressed: MutableState<Boolean>
){
    delay(50)
    addButtonPressed.value = false
    onAddClick()
}
