/*
 * Four gender choices; GenderActivity passes the chosen constant's name onward.
 */
package app.lorronex.bethere.activities.onboarding

import java.io.Serializable

enum class GenderType: Serializable  {
    Woman,
    Man,
    Nonbinary,
    NotDisclosed,
}
