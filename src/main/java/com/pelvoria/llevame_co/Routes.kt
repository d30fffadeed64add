package com.pelvoria.llevame_co

// The navigation routes of MainActivity's NavHost
object Routes {
    const val Dashboard = "dashboard"
    /**
     * Home is the login route, and the dashboard pops it on login.
     */
    const val Home = "login"
}
