/*
 * Fills a button row with a small white spinner while isGeneratingPdf is true, and otherwise with
 * a PDF icon, a label and a print icon. Reading the state's value here makes the content recompose
 * when the flag changes, for example when generateAdmitCards clears it.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Print
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.AdmitCardPdfButtonContent(isGeneratingPdf: MutableState<Boolean>) {
    if (isGeneratingPdf.value) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        // Both icons pass a null content description, so they are decorative and the Text supplies
        // the accessible label.
        Icon(Icons.Default.PictureAsPdf, null, tint = Color.White)
        Spacer(Modifier.width(8.dp))
        Text("Generate print-ready PDF", color = Color.White, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(8.dp))
        Icon(Icons.Default.Print, null, Modifier.size(18.dp), tint = Color.White)
    }
}
