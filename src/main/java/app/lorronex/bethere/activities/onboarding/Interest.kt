/*
 * Lists every interest a user can pick during onboarding, pairing each entry with a string
 * resource for its label. The companion turns text back into an entry. fromString accepts the
 * constant name in any letter case, or the camelCase key that InterestsActivity builds with
 * toCamelCase. It returns null when neither form matches, so the two conversions must stay
 * inverses of each other.
 */
package app.lorronex.bethere.activities.onboarding

import app.lorronex.bethere.R

/**
 * resId is a string resource id, not the text itself; callers resolve it through the app's
 * resources to get the label.
 */
enum class Interest(val resId: Int) {
    /**
     * Constant names double as keys: InterestsActivity sends them camelCased and fromString maps
     * them back. Renaming a constant therefore changes the key sent on and stops the old key from
     * parsing. Declaration order is the order values() returns and the order fromString searches.
     */
    SOCCER(R.string.interest_soccer),
    TENNIS(R.string.interest_tennis),
    BASKETBALL(R.string.interest_basketball),
    VOLLEYBALL(R.string.interest_volleyball),
    HANDBALL(R.string.interest_handball),
    GOLF(R.string.interest_golf),
    GYMNASTICS(R.string.interest_gymnastics),
    TRACK(R.string.interest_track),
    BOXING(R.string.interest_boxing),
    KICKBOXING(R.string.interest_kickboxing),
    SWIMMING(R.string.interest_swimming),
    CYCLING(R.string.interest_cycling),
    FUTBOLITO(R.string.interest_futbolito),
    PADEL(R.string.interest_padel),
    CREW(R.string.interest_crew),

    HIKING(R.string.interest_hiking),
    CAMPING(R.string.interest_camping),
    BACKPACKING(R.string.interest_backpacking),
    ROAD_TRIPS(R.string.interest_roadTrips),
    FISHING_TRIPS(R.string.interest_fishingTrips),
    KAYAK(R.string.interest_kayak),
    SCUBA_DIVING(R.string.interest_scubaDiving),
    ROCK_CLIMBING(R.string.interest_rockClimbing),
    ENDURO(R.string.interest_enduro),
    DOWNHILL(R.string.interest_downhill),
    TRAIL(R.string.interest_trail),
    SURFING(R.string.interest_surfing),
    SNOWBOARDING(R.string.interest_snowboarding),
    SKIING(R.string.interest_skiing),
    HORSE_RIDING(R.string.interest_horseRiding),
    GO_KARTING(R.string.interest_goKarting),
    PAINTBALL(R.string.interest_paintball),

    GYM(R.string.interest_gym),
    PILATES(R.string.interest_pilates),
    YOGA(R.string.interest_yoga),
    WALKING(R.string.interest_walking),
    RUNNING(R.string.interest_running),
    ROLLER_BLADING(R.string.interest_rollerBlading),
    SKATEBOARDING(R.string.interest_skateboarding),

    EIGHTIES(R.string.interest_eighties),
    REGGAETON(R.string.interest_reggaeton),
    EDM(R.string.interest_edm),
    HIP_HOP(R.string.interest_hipHop),
    JAZZ(R.string.interest_jazz),
    NIGHTCLUBS(R.string.interest_nightclubs),
    METAL(R.string.interest_metal),
    POP(R.string.interest_pop),
    FESTIVALS(R.string.interest_festivals),
    ROCK(R.string.interest_rock),
    RAVES(R.string.interest_raves),
    RAP(R.string.interest_rap),
    TECHNO(R.string.interest_techno),
    HOUSE_PARTIES(R.string.interest_houseParties),

    CLASSICAL(R.string.interest_classical),
    STANDUP_COMEDY(R.string.interest_standupComedy),
    MOVIES(R.string.interest_movies),
    THEATER(R.string.interest_theater),
    MUSEUMS(R.string.interest_museums),
    ART_SHOWS(R.string.interest_artShows),
    CONCERTS(R.string.interest_concerts),
    KARAOKE(R.string.interest_karaoke),
    BOOK_CLUB(R.string.interest_bookClub),

    WOODWORK(R.string.interest_woodwork),
    KNITTING(R.string.interest_knitting),
    CROCHETING(R.string.interest_crocheting),
    CERAMICS(R.string.interest_ceramics),
    PAINTING(R.string.interest_painting),
    DRAWING(R.string.interest_drawing),
    MAKEUP(R.string.interest_makeup),
    SEWING(R.string.interest_sewing),
    GARDENING(R.string.interest_gardening),
    BOARD_GAMES(R.string.interest_boardGames),
    LANGUAGE_EXCHANGE(R.string.interest_languageExchange),

    ENVIRONMENTAL_CLEANUP(R.string.interest_environmentalCleanup),
    ANIMAL_SUPPORT(R.string.interest_animalSupport),
    BLOOD_DONATION(R.string.interest_bloodDonation),
    RESOURCES_IN_CRISIS(R.string.interest_resourcesinCrisis),

    BRUNCH(R.string.interest_brunch),
    HAPPY_HOUR(R.string.interest_happyHour),
    DINNER_PARTY(R.string.interest_dinnerParty),
    PICNIC(R.string.interest_picnic),
    BARBECUE(R.string.interest_barbecue),
    WINE_TASTING(R.string.interest_wineTasting),
    BEER_TASTING(R.string.interest_beerTasting),
    MIXOLOGY(R.string.interest_mixology),
    COOKING(R.string.interest_cooking),

    JOB_FAIR(R.string.interest_jobFair),
    SEMINAR(R.string.interest_seminar),
    CONFERENCE(R.string.interest_conference),
    MENTORSHIP(R.string.interest_mentorship),
    FLEA_MARKET(R.string.interest_fleaMarket),
    FOOD_FAIR(R.string.interest_foodFair),
    CRAFT_FAIR(R.string.interest_craftFair);

    /**
     * toSnakeCase is a member extension, so it can be called only where the companion is in scope,
     * such as inside Interest or in a with(Interest) block.
     */
    companion object {
        // Matches the enum name directly first, then the camelCase form converted to snake case
        fun fromString(string: String): Interest? {
            // The first pass handles input without camel humps: "soccer" or "hip_hop" uppercase
            // straight to SOCCER or HIP_HOP, which makes this pass case-insensitive.
            val result = Interest.values().find { it.name == string.uppercase() }
            if (result != null) return result
            // Reached only when the first pass fails; it inserts an underscore before each
            // capital. "roadTrips" splits into "road" and "Trips", joins to ROAD_TRIPS and
            // matches, and "resourcesInCrisis" becomes RESOURCES_IN_CRISIS. Anything still
            // unmatched yields null.
            return Interest.values().find { it.name == string.toSnakeCase().uppercase() }
        }

        // Splits before every capital letter and joins the parts with underscores
        fun String.toSnakeCase(): String = split("(?=[A-Z])".toRegex())
            .joinToString("_") { it.uppercase() }
    }
}
