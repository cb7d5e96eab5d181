package app.lorronex.bethere.activities.createevent.business

import app.lorronex.bethere.model.Bank
import app.lorronex.bethere.model.BankAccountType

/**
 * Request code for starting this screen for a result; it must differ from other request codes used
 * by the same caller.
 */
const val RequestCodeTransferDetailsActivity = 70

/**
 * Maps a displayed bank name to Bank. The match is exact and case-sensitive, accents included, so
 * a null or unlisted name returns null.
 */
fun bankNameStringToBank(name: String?): Bank? {
    when (name) {
        "Banco Consorcio" -> return Bank.BancoConsorcio
        "Copec Pay" -> return Bank.CopecPay
        "Banco ScotiaBank" -> return Bank.BancoScotiabank
        "Prepago Los Héroes" -> return Bank.PrepagoLosHeroes
        "La Polar Prepago" -> return Bank.BancoLaPolarPrepago
        "Banco de Chile/Edwards" -> return Bank.BancoDeChile
        "Banco Estado" -> return Bank.BancoEstado
        "Coopeuch" -> return Bank.BancoCoopeuch
        "Global66" -> return Bank.Global66
        "Banco Ripley" -> return Bank.BancoRipley
        "Mercado Pago" -> return Bank.MercadoPago
        "TAPP Caja Los Andrés" -> return Bank.TappCajaLosAndres
        "Rabobank" -> return Bank.RaboBank
        "Banco Paris" -> return Bank.BancoParis
        "Banco BICE" -> return Bank.BancoBICE
        "Banco HSBC" -> return Bank.BancoHSBC
        "Banco Itaú" -> return Bank.BancoItau
        "BBVA" -> return Bank.BancoBBVA
        "Tenpo" -> return Bank.BancoTenpo
        "Banco BCI/MACH" -> return Bank.BancoBCI
        "Banco Internacional" -> return Bank.BancoInternacional
        "Corpbanca" -> return Bank.BancoCorpbanca
        "Banco Security" -> return Bank.BancoSecurity
        "Banco Falabella" -> return Bank.BancoFalabella
        "Banco Santander" -> return Bank.BancoSantander
        "Banco do Brasil" -> return Bank.BancoBrasil
        "Banco del Desarrollo" -> return Bank.BancoDesarrollo
    }
    return null
}

/**
 * Maps a displayed account type name to BankAccountType; a null or unlisted name returns null.
 */
fun bankAccountTypeNameStringToBankAccountType(name: String?): BankAccountType? {
    when (name) {
        "Cuenta de Ahorro" -> return BankAccountType.SavingsAccount
        "Cuenta Corriente" -> return BankAccountType.CheckingAccount
        "Cuenta Vista" -> return BankAccountType.SightAccount
    }
    return null
}
