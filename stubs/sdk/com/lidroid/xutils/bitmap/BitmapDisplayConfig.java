// Stands in for the xUtils 2.x fork's per-display options; this stand-in passes it through as null.
package com.lidroid.xutils.bitmap;

public class BitmapDisplayConfig {
}
