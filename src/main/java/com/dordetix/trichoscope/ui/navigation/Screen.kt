package com.dordetix.trichoscope.ui.navigation

/**
 * Écrans de l'application. Les libellés (en français) ne servent qu'à l'affichage :
 * l'identifiant stable reste `route`.
 */
sealed class Screen(
    val route: String,
    val label: String,
) {
    object Home : Screen(route = "home", label = "Accueil")

    /** Sélection du **module** d'analyse avant de lancer la capture. */
    object AnalyseSelect : Screen(route = "analyse_select", label = "Démarrer l'analyse")

    /**
     * L'analyse en cours — voir [com.dordetix.trichoscope.ui.screen.capture.CaptureScreen].
     */
    object Analyse : Screen(route = "analyse", label = "Analyser")

    /** La fin de séance, avec l'identifiant de séance en argument optionnel. */
    object Seance : Screen(route = "seance?session={session}", label = "Fin de séance") {
        /**
         * Null or blank ids give the bare "seance" route, so the destination sees no session
         * argument rather than an empty one.
         */
        fun routeFor(sessionId: String? = null) =
            if (sessionId.isNullOrBlank()) "seance" else "seance?session=$sessionId"
    }

    /**
     * ARG_REPORT_ID must stay equal to the {reportId} placeholder in route. routeFor("42") gives
     * "report?reportId=42"; routeFor(" ") gives "report".
     */
    object Report : Screen(route = "report?reportId={reportId}", label = "Rapport") {
        /** Argument optionnel : l'identifiant du rapport à afficher. */
        const val ARG_REPORT_ID = "reportId"
        /** Construit la route exacte d'un rapport donné ; sans identifiant, la route sans argument. */
        fun routeFor(reportId: String? = null) =
            if (reportId.isNullOrBlank()) "report" else "report?reportId=$reportId"
    }

    object Clients : Screen(route = "clients", label = "Clients")

    /** La **file d'attente**. */
    object File : Screen(route = "file", label = "File d'attente")

    /** Le rapport **imprimable** d'une analyse donnée. */
    object ServerReport : Screen(route = "rapport_serveur/{analysisId}", label = "Rapport imprimable") {
        /**
         * Must match the {analysisId} path segment; unlike the optional arguments above, this one
         * is required, so routeFor accepts no null.
         */
        const val ARG_ANALYSIS_ID = "analysisId"
        fun routeFor(analysisId: String) = "rapport_serveur/$analysisId"
    }

    object Settings : Screen(route = "settings", label = "Réglages")
}
