package nz.co.norrivio.paymypark.models

/**
 * Property names are capitalised, unlike the rest of the models.
 */
data class StepTariff(var Id: Int, var Minutes: Int, var Tariff: Double)
