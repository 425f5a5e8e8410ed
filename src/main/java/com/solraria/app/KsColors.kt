package com.solraria.app

import androidx.compose.ui.graphics.Color

// The app's dark palette: gold accents, light text and muted grey notes on near-black.
val KsGold = Color(0xFFD4AF37)
val KsText = Color(0xFFF2F2F2)
val KsMuted = Color(0xFF9E9E9E)
