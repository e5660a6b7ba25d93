/*
 * Describes the scalp zones a capture can be tied to. Each zone has a short id, a display label, a
 * placement hint, a side and two flags. Of the eight entries, six are flagged standard; LESION and
 * OTHER are not. fromId turns an id string into its entry and falls back to OTHER. READING_ORDER
 * gives a listing order that differs from the declaration order.
 */
package com.dordetix.trichoscope.domain.model

/**
 * Les zones du cuir chevelu auxquelles une capture peut être associée. [OTHER] sert de zone par défaut quand un
 * identifiant n'est pas reconnu.
 */
enum class ScalpZone(
    /** Identifiant court, utilisé par [fromId]. */
    val id: String,
    val label: String,
    val hint: String,
    val side: Side,
    /** Zone du protocole standard ; [LESION] et [OTHER] n'en font pas partie. */
    val standard: Boolean,
    /** Zone sensible, où un éclaircissement apparaît tôt. */
    val sensitive: Boolean,
) {
    /**
     * FRONTAL is one of only three entries flagged sensitive, with APEX and VERTEX, and all three
     * lie on the midline.
     */
    FRONTAL(
        id = "frontal",
        label = "Frontal médian",
        hint = "Raie médiane, environ 3 cm en arrière de la ligne frontale. Premier territoire touché par un recul chez la femme, zone où la miniaturisation se voit tôt.",
        side = Side.MIDLINE,
        standard = true,
        sensitive = true,
    ),
    APEX(
        id = "apex",
        label = "Apex",
        hint = "Point Baihui : intersection de la ligne médiane et de la ligne qui relie les deux oreilles. Territoire androgéno-sensible, l'un des quatre points fixes du protocole masculin.",
        side = Side.MIDLINE,
        standard = true,
        sensitive = true,
    ),
    VERTEX(
        id = "vertex",
        label = "Vertex",
        hint = "Centre du tourbillon, en arrière de l'apex. Territoire sensible aux androgènes, le premier à se raréfier dans une alopécie de ce type.",
        side = Side.MIDLINE,
        standard = true,
        sensitive = true,
    ),
    /**
     * The two temporal entries are the only ones with a LEFT or RIGHT side; every other standard
     * zone is MIDLINE.
     */
    TEMPORAL_RIGHT(
        id = "temporal_right",
        label = "Tempe droite",
        hint = "Golfe fronto-temporal droit, environ 4 cm au-dessus du tragus. Se dégarnit souvent avant le vertex ; chez l'homme c'est le point de recul le plus précoce.",
        side = Side.RIGHT,
        standard = true,
        sensitive = false,
    ),
    TEMPORAL_LEFT(
        id = "temporal_left",
        label = "Tempe gauche",
        hint = "Golfe fronto-temporal gauche, au même point que le droit. À comparer avec lui : une asymétrie marquée oriente autrement qu'un recul symétrique.",
        side = Side.LEFT,
        standard = true,
        sensitive = false,
    ),
    /**
     * OCCIPITAL is the only midline standard zone not flagged sensitive.
     */
    OCCIPITAL(
        id = "occipital",
        label = "Occipital",
        hint = "Protubérance occipitale externe. Zone témoin : elle reste épargnée dans l'alopécie androgénétique, c'est l'étalon auquel les autres se comparent.",
        side = Side.MIDLINE,
        standard = true,
        sensitive = false,
    ),
    /**
     * LESION and OTHER both use Side.NONE and standard = false, which keeps them out of the
     * protocol set.
     */
    LESION(
        id = "lesion",
        label = "Zone lésionnelle",
        hint = "Plaque, zone très squameuse, pustuleuse, douloureuse ou atypique. En complément des zones standard, jamais à leur place.",
        side = Side.NONE,
        standard = false,
        sensitive = false,
    ),
    OTHER(
        id = "other",
        label = "Autre zone",
        hint = "Zone non précisée. À décrire sans supposer sa localisation.",
        side = Side.NONE,
        standard = false,
        sensitive = false,
    );

    /**
     * NONE is used only by LESION and OTHER, which have no anatomical placement.
     */
    enum class Side { LEFT, RIGHT, MIDLINE, NONE }

    /**
     * READING_ORDER lists all eight entries but reorders them: APEX is declared second yet comes
     * fourth, after both temples.
     */
    companion object {
        /** Ordre de lecture, de l'avant de la tête vers l'occiput, puis les zones hors protocole. */
        val READING_ORDER = listOf(FRONTAL, TEMPORAL_RIGHT, TEMPORAL_LEFT, APEX, VERTEX, OCCIPITAL, LESION, OTHER)

        /**
         * Linear scan comparing ids exactly and case-sensitively; null matches nothing, so
         * fromId(null) and fromId("Frontal") both return OTHER.
         */
        fun fromId(id: String?): ScalpZone = entries.firstOrNull { it.id == id } ?: OTHER
    }
}
