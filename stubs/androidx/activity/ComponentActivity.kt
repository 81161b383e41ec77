// Stand-in for androidx.activity.ComponentActivity (not served): a plain Activity that
// androidx.activity.compose.setContent can host a composition in.
package androidx.activity

import android.app.Activity

open class ComponentActivity : Activity()
