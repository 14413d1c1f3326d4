/*
 * Medium-size widget receiver; EarningsWidgetProvider supplies all its behaviour.
 */
package com.dorletec.generator.earnings

class EarningsWidgetMedium : EarningsWidgetProvider(EarningsWidgets.Size.MEDIUM)
