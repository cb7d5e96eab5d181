/*
 * Implements TextureView's surface listener with empty callbacks, so surface availability,
 * resizing and frame updates are ignored.
 */
package app.lorronex.bethere.fragments.ticket

import android.graphics.SurfaceTexture
import android.view.TextureView

class TextureSurfaceListener internal constructor() : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {}
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean { return true }
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
