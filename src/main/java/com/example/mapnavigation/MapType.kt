package com.example.mapnavigation

/** BASE draws the offline mapsforge map with its render theme; NONE leaves the map without tiles. */
enum class MapType { BASE, NONE }
