// Stand-in for the game window; the stand-in client has none, so it only names the type.
package com.mojang.blaze3d.platform;

public class Window {
}
