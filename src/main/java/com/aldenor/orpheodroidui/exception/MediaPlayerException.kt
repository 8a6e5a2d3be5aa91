/*
 * Exception that carries a MediaPlayer and an integer what for whoever catches it.
 */
package com.aldenor.orpheodroidui.exception

import android.media.MediaPlayer

class MediaPlayerException(val mp: MediaPlayer, val what: Int, extra: Int) :
        Exception()
