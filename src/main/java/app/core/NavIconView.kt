package app.core

/** Icon kinds of a generated app's bottom navigation. */
class NavIconView {
    enum class TabType { HOME, SEARCH, GRID, LIST, NEWS, PLAY, CART, HEART, STAR, BELL, CHAT, MAIL, PHONE, PIN, CALENDAR, PERSON, SETTINGS, INFO }
}
