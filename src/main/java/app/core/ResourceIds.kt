package app.core

/** String ids that screens read by name. */
object ResourceIds {
    val last_updated = R.string.last_updated
    val privacy_policy_title = R.string.privacy_policy_title
    val tutorialScreenTitle = R.string.tutorialScreenTitle
    val tutorialWatchButton = R.string.tutorialWatchButton
    val firstTutorialTitle = R.string.firstTutorialTitle
    val secondTutorialTitle = R.string.secondTutorialTitle
    val thirdTutorialTitle = R.string.thirdTutorialTitle
    val fourthTutorialTitle = R.string.fourthTutorialTitle
    val fifthTutorialTitle = R.string.fifthTutorialTitle
    val sixthTutorialTitle = R.string.sixthTutorialTitle
    val promoTitle = R.string.promoTitle
    val promoBody = R.string.promoBody
    val promoCta = R.string.promoCta
    val resIdVisitLabel = R.string.resIdVisitLabel
    val resIdClaimLabel = R.string.resIdClaimLabel
    val resIdSubtitle = R.string.resIdSubtitle
    val resIdFallbackBody = R.string.resIdFallbackBody
    val resIdClaimReady = R.string.resIdClaimReady
    val resIdClaimWait = R.string.resIdClaimWait
    val emptyOrdersTitle = R.string.emptyOrdersTitle
    val emptyOrdersMessage = R.string.emptyOrdersMessage
    val orderHistoryTitle = R.string.orderHistoryTitle
    val filterAll = R.string.filterAll
    val filterSuccess = R.string.filterSuccess
    val filterPending = R.string.filterPending
    val filterFailed = R.string.filterFailed
    val noOrdersFound = R.string.noOrdersFound
    val noFilteredOrders = R.string.noFilteredOrders
    val orderStatusBadge = R.string.orderStatusBadge
    val orderIdLabel = R.string.orderIdLabel
    val transactionIdLabel = R.string.transactionIdLabel
    val amountLabel = R.string.amountLabel
    val amountFree = R.string.amountFree
    val creditsLabel = R.string.creditsLabel
    val dateLabel = R.string.dateLabel
    val planFree = R.string.planFree
    val planOneCredit = R.string.planOneCredit
    val planTenCredits = R.string.planTenCredits
}
