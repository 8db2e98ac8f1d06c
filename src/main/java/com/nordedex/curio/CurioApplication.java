package com.nordedex.curio;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.nordedex.curio.model.Product;
import com.nordedex.curio.model.User;
import com.nordedex.curio.preferences.Preferences;

import java.util.List;

/**
 * Holds the app-wide state: the signed-in user, the store's product cache and the Volley queue
 * with its image loader.
 */
public class CurioApplication extends Application {
    private static CurioApplication instance;

    private User currentUser;
    private List<Product> products;
    private String lastPassword;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    public static CurioApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Memory first; when it holds none (as on a new process), the user of the local cache.
     */
    public User getCurrentUser() {
        if (currentUser == null) {
            currentUser = Preferences.getUserCacheLocal(this);
        }
        return currentUser;
    }

    /**
     * A user is also written to the local cache and its e-mail kept as the last login. Null only
     * clears the user in memory, so the next read takes the cached one again; logout deletes the
     * cache itself.
     */
    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
        if (currentUser != null) {
            Preferences.setUserCacheLocal(this, currentUser);
            Preferences.setLastLogin(this, currentUser.getEmail());
        }
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public String getLastLogin() {
        return Preferences.getLastLogin(this);
    }

    public String getLastPassword() {
        return lastPassword;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                // Up to 20 bitmaps are kept in memory.
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }
}
