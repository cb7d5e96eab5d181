package app.lorronex.bethere

import android.content.Context
import app.lorronex.bethere.model.User
import com.google.gson.Gson

object SharedPrefUtil {
    /**
     * Parses the Gson JSON saved under key "user" in the private "currentUser" preferences file.
     * Gives null when no user has been saved there yet.
     */
    fun getCurrentUser(context: Context): User? {
        val sharedPreferences =
            context.getSharedPreferences("currentUser", Context.MODE_PRIVATE)
        val gson = Gson()
        val json = sharedPreferences.getString("user", "")
        val user: User? = gson.fromJson(json, User::class.java)
        return user
    }
}
