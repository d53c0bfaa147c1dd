package tw.com.eltador.remote.widget

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the link outside the app, in whatever handles it. */
fun openUri(uri: Uri, context: Context) {
    context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

fun openUrl(url: String, context: Context) = openUri(Uri.parse(url), context)
