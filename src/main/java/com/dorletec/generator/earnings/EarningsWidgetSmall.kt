/*
 * Small-size widget receiver; EarningsWidgetProvider supplies all its behaviour.
 */
package com.dorletec.generator.earnings

class EarningsWidgetSmall : EarningsWidgetProvider(EarningsWidgets.Size.SMALL)
