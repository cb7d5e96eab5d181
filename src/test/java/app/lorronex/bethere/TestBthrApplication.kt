package app.lorronex.bethere

import com.facebook.internal.FacebookInitProvider
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric

/**
 * The host's part: Robolectric uses "Test" + the manifest's Application class when present. It creates no
 * manifest <provider>s, so the library providers the manifest declares are started here, as Android would.
 */
class TestBthrApplication : BthrApplication() {
    override fun onCreate() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        super.onCreate()
    }
}
