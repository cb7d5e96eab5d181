package app.lorronex.bethere.model

/**
 * Matching ignores case, and any unrecognised value, such as "company", falls back to Person.
 */
fun stringToEventType(string: String): EventType {
    // Kotlin's lowercase() uses the invariant locale, so parsing does not depend on the device
    // language.
    if (string.lowercase() == "person") { return EventType.Person }
    if (string.lowercase() == "business") { return EventType.Business }
    return EventType.Person
}

/**
 * Case-insensitive, and anything other than "public" yields Private, so unknown input never
 * becomes public.
 */
fun stringToEventPrivacyType(string: String): EventPrivacyType {
    if (string.lowercase() == "private") { return EventPrivacyType.Private }
    if (string.lowercase() == "public") { return EventPrivacyType.Public }
    return EventPrivacyType.Private
}

/**
 * Null or unrecognised input yields Automatic, because the safe call makes null unequal to both
 * literals.
 */
fun stringToAccessControlType(string: String?): AccessControlType {
    if (string?.lowercase() == "automatic") { return AccessControlType.Automatic }
    if (string?.lowercase() == "manual") { return AccessControlType.Manual }
    return AccessControlType.Automatic
}

/**
 * Only "paid", in any case, gives Paid. Null, empty and every other value give Free.
 */
fun stringToEventPriceType(string: String?): EventPriceType {
    if (string?.lowercase() == "paid") { return EventPriceType.Paid }
    return EventPriceType.Free
}

/**
 * Unlike the other parsers there is no default: null or unknown input returns null.
 */
fun stringToEventPaymentMethod(string: String?): EventPaymentMethod? {
    if (string?.lowercase() == "banktransfer") {
        return EventPaymentMethod.BankTransfer
    }
    if (string?.lowercase() == "mercadopago") {
        return EventPaymentMethod.MercadoPago
    }

    return null
}

/**
 * This when is exhaustive, so a new Bank entry will not compile until it gets a label here.
 */
fun bankTypeToString(bank: Bank): String {
    return when (bank) {
        Bank.BancoDeChile -> "Banco de Chile/Edwards"
        Bank.BancoInternacional -> "Banco Internacional"
        Bank.BancoEstado -> "Banco Estado"
        Bank.BancoScotiabank -> "Banco ScotiaBank"
        Bank.BancoBCI -> "Banco BCI/MACH"
        Bank.BancoBrasil -> "Banco do Brasil"
        Bank.BancoCorpbanca -> "Corpbanca"
        Bank.BancoBICE -> "Banco BICE"
        Bank.BancoHSBC -> "Banco HSBC"
        Bank.BancoSantander -> "Banco Santander"
        Bank.BancoItau -> "Banco Itaú"
        Bank.BancoSecurity -> "Banco Security"
        Bank.BancoFalabella -> "Banco Falabella"
        Bank.BancoRipley -> "Banco Ripley"
        Bank.RaboBank -> "Rabobank"
        Bank.BancoConsorcio -> "Banco Consorcio"
        Bank.BancoParis -> "Banco Paris"
        Bank.BancoBBVA -> "BBVA"
        Bank.BancoDesarrollo -> "Banco del Desarrollo"
        Bank.BancoCoopeuch -> "Coopeuch"
        Bank.BancoLaPolarPrepago -> "La Polar Prepago"
        Bank.PrepagoLosHeroes -> "Prepago Los Héroes"
        Bank.TappCajaLosAndres -> "TAPP Caja Los Andrés"
        Bank.Global66 -> "Global66"
        Bank.CopecPay -> "Copec Pay"
        Bank.MercadoPago -> "Mercado Pago"
        Bank.BancoTenpo -> "Tenpo"
    }
}

/**
 * Keys are compact lowercase names, and unknown or null input returns null instead of a default
 * bank.
 */
fun stringToBank(string: String?): Bank? {
    return when (string?.lowercase()) {
        "bancodechile" -> Bank.BancoDeChile
        "bancointernacional" -> Bank.BancoInternacional
        "bancoestado" -> Bank.BancoEstado
        "bancoscotiabank" -> Bank.BancoScotiabank
        "bancobci" -> Bank.BancoBCI
        "bancobrasil" -> Bank.BancoBrasil
        "bancocorpbanca" -> Bank.BancoCorpbanca
        "bancobice" -> Bank.BancoBICE
        "bancohsbc" -> Bank.BancoHSBC
        "bancosantander" -> Bank.BancoSantander
        "bancoitau" -> Bank.BancoItau
        "bancosecurity" -> Bank.BancoSecurity
        "bancofalabella" -> Bank.BancoFalabella
        "bancoripley" -> Bank.BancoRipley
        "rabobank" -> Bank.RaboBank
        "bancoconsorcio" -> Bank.BancoConsorcio
        "bancoparis" -> Bank.BancoParis
        "bancobbva" -> Bank.BancoBBVA
        "bancodesarrollo" -> Bank.BancoDesarrollo
        "bancocoopeuch" -> Bank.BancoCoopeuch
        "bancolapolaprepago" -> Bank.BancoLaPolarPrepago
        "prepapolosheroes" -> Bank.PrepagoLosHeroes
        "tappcajalosandres" -> Bank.TappCajaLosAndres
        "global66" -> Bank.Global66
        "copecpay" -> Bank.CopecPay
        "mercadopago" -> Bank.MercadoPago
        "bancotenpo" -> Bank.BancoTenpo
        else -> null
    }
}

/**
 * Null or unrecognised input defaults to SightAccount.
 */
fun stringToBankAccountType(string: String?): BankAccountType {
    return when (string?.lowercase()) {
        "checking" -> BankAccountType.CheckingAccount
        "sight" -> BankAccountType.SightAccount
        "savings" -> BankAccountType.SavingsAccount
        else -> BankAccountType.SightAccount
    }
}

fun bankAccountTypeToString(bankAccountType: BankAccountType): String {
    return when (bankAccountType) {
        BankAccountType.CheckingAccount -> "Cuenta Corriente"
        BankAccountType.SightAccount -> "Cuenta Vista"
        BankAccountType.SavingsAccount -> "Cuenta de Ahorro"
    }
}

/**
 * Matching here is case-sensitive, so "MultipleChoice" falls through to TextAnswer.
 */
fun stringToQuestionType(string: String): QuestionType {
    return when (string) {
        "multipleChoice" -> QuestionType.MultipleChoice
        "checkboxes" -> QuestionType.Checkboxes
        else -> QuestionType.TextAnswer
    }
}

/**
 * These strings equal QuestionType.description, so passing them back through stringToQuestionType
 * returns the same type.
 */
fun stringFromQuestionType(type: QuestionType): String {
    return when (type) {
        QuestionType.MultipleChoice -> "multipleChoice"
        QuestionType.Checkboxes -> "checkboxes"
        QuestionType.TextAnswer -> "textAnswer"
    }
}
