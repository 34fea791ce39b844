/*
 * Renders a 48dp circular delete icon in the error-container colour. Tapping it only sets the
 * caller-owned showDeleteConfirmation flag to true and never deletes anything itself, so removal
 * depends on whatever reacts to that flag. Because invoke extends AnimatedVisibilityScope, it can
 * only be called inside an AnimatedVisibility content block.
 */
package cn.tormera.band.TOTPauthenticator.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// 删除按钮
internal class DeleteButton(
	private val showDeleteConfirmation: MutableState<Boolean>
) {
	@Composable
	operator fun AnimatedVisibilityScope.invoke() {
		// Remembered without keys, so clickable receives the same lambda on every recomposition at
		// this position.
		val onClick = remember {
			{ showDeleteConfirmation.value = true }
		}
		// The clip comes before background and clickable, so both the fill and the press ripple
		// are cut to the circle.
		Box(
			modifier = Modifier
				.size(48.dp)
				.clip(CircleShape)
				.background(MaterialTheme.colorScheme.errorContainer)
				.clickable(onClick = onClick)
				.animateContentSize(),
			contentAlignment = Alignment.Center
		) {
			Icon(
				Icons.Default.Delete,
				contentDescription = "删除",
				modifier = Modifier
					.size(20.dp),
				tint = MaterialTheme.colorScheme.onErrorContainer
			)
		}
	}
}
