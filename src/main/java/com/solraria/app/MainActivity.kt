/*
 * Marks the window secure, so the system keeps its content out of screenshots and non-secure
 * displays, then sets the SolraRiaApp composable as the content.
 */
package com.solraria.app

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContent { SolraRiaApp() }
    }
}
