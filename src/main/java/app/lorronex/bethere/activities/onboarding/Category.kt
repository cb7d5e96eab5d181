/*
 * Enumerates the interest categories, each carrying a string resource id for its label, and groups
 * the Interest values under them. Callers read resId to show a category and call getInterests to
 * get its options. The lists are built anew with listOf on each call and keep the fixed order
 * written here.
 */
package app.lorronex.bethere.activities.onboarding

import app.lorronex.bethere.R

/**
 * resId is an Android string resource id, so a Context call such as getString must resolve it
 * before it is shown. The declaration order here is also the order of values() and entries.
 */
enum class Category(val resId: Int) {
    SPORTS_AND_FITNESS(R.string.category_sportsAndFitness),
    OUTDOOR_AND_RECREATION(R.string.category_outdoorAndRecreation),
    MUSIC_NIGHTLIFE(R.string.category_musicNightlife),
    CULTURE_AND_ARTS(R.string.category_cultureAndArts),
    CRAFTS(R.string.category_crafts),
    VOLUNTEERING(R.string.category_volunteering),
    SOCIAL_AND_FOOD(R.string.category_socialAndFood),
    CAREER_AND_EDUCATION(R.string.category_careerAndEducation);

    /**
     * The when has no else branch, so it must be exhaustive, and adding a constant without a
     * matching branch fails to compile. List sizes differ: VOLUNTEERING yields 4 interests and
     * SPORTS_AND_FITNESS yields 22. Nothing here stops an Interest from being listed under two
     * categories.
     */
    fun getInterests(): List<Interest> {
        return when (this) {
            CULTURE_AND_ARTS -> listOf(Interest.STANDUP_COMEDY, Interest.MOVIES,
                Interest.THEATER, Interest.MUSEUMS, Interest.ART_SHOWS, Interest.CONCERTS,
                Interest.KARAOKE, Interest.BOOK_CLUB, Interest.LANGUAGE_EXCHANGE)
            SPORTS_AND_FITNESS -> listOf(Interest.SOCCER, Interest.TENNIS, Interest.BASKETBALL,
                Interest.VOLLEYBALL, Interest.HANDBALL, Interest.GOLF, Interest.GYMNASTICS,
                Interest.TRACK, Interest.BOXING, Interest.KICKBOXING, Interest.SWIMMING,
                Interest.CYCLING, Interest.FUTBOLITO, Interest.PADEL, Interest.CREW,
                Interest.GYM, Interest.PILATES, Interest.YOGA, Interest.WALKING, Interest.RUNNING,
                Interest.ROLLER_BLADING, Interest.SKATEBOARDING)
            OUTDOOR_AND_RECREATION -> listOf(Interest.HIKING, Interest.CAMPING, Interest.BACKPACKING,
                Interest.ROAD_TRIPS, Interest.FISHING_TRIPS, Interest.KAYAK, Interest.SCUBA_DIVING,
                Interest.ENDURO, Interest.DOWNHILL, Interest.TRAIL, Interest.ROCK_CLIMBING,
                Interest.SURFING, Interest.SNOWBOARDING, Interest.SKIING, Interest.HORSE_RIDING,
                Interest.GO_KARTING, Interest.PAINTBALL, Interest.BOARD_GAMES)
            MUSIC_NIGHTLIFE -> listOf(Interest.JAZZ, Interest.NIGHTCLUBS, Interest.EIGHTIES,
                Interest.REGGAETON, Interest.EDM, Interest.HIP_HOP, Interest.HOUSE_PARTIES,
                Interest.METAL, Interest.POP, Interest.FESTIVALS, Interest.ROCK, Interest.RAVES,
                Interest.RAP, Interest.TECHNO, Interest.CLASSICAL)
            CRAFTS -> listOf(Interest.WOODWORK, Interest.KNITTING, Interest.CROCHETING,
                Interest.CERAMICS, Interest.PAINTING, Interest.DRAWING, Interest.MAKEUP,
                Interest.SEWING, Interest.GARDENING, Interest.CRAFT_FAIR)
            SOCIAL_AND_FOOD -> listOf(Interest.BRUNCH, Interest.HAPPY_HOUR, Interest.FOOD_FAIR,
                Interest.DINNER_PARTY, Interest.PICNIC, Interest.BARBECUE, Interest.WINE_TASTING,
                Interest.BEER_TASTING, Interest.MIXOLOGY, Interest.COOKING, Interest.FLEA_MARKET)
            VOLUNTEERING -> listOf(Interest.ENVIRONMENTAL_CLEANUP, Interest.ANIMAL_SUPPORT,
                Interest.BLOOD_DONATION, Interest.RESOURCES_IN_CRISIS)
            CAREER_AND_EDUCATION -> listOf(Interest.JOB_FAIR, Interest.SEMINAR, Interest.CONFERENCE,
                Interest.MENTORSHIP)
        }
    }
}
