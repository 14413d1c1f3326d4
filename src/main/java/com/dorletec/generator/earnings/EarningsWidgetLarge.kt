/*
 * Registers the large earnings widget size with the shared provider.
 */
package com.dorletec.generator.earnings

class EarningsWidgetLarge : EarningsWidgetProvider(EarningsWidgets.Size.LARGE)
