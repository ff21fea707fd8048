// Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class, which android-all 35 lacks;
// this empty class lets the shadow load, so tests can set a wallpaper.
package android.app.wallpaper

/**
 * Lives in the test sources, so only test runs have this class.
 */
class WallpaperDescription
