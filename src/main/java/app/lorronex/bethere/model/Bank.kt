/*
 * Serializable enum of banks and payment services; BankAccountDetails stores one of them as
 * accountBank.
 */
package app.lorronex.bethere.model

import java.io.Serializable

/**
 * Java serializes enum constants by name, so renaming a constant breaks previously serialized
 * data, while reordering changes only ordinals.
 */
enum class Bank: Serializable {
    BancoDeChile,
    BancoInternacional,
    BancoEstado,
    BancoScotiabank,
    BancoBCI,
    BancoBrasil,
    BancoCorpbanca,
    BancoBICE,
    BancoHSBC,
    BancoSantander,
    BancoItau,
    BancoSecurity,
    BancoFalabella,
    BancoRipley,
    RaboBank,
    BancoConsorcio,
    BancoParis,
    BancoBBVA,
    BancoDesarrollo,
     BancoCoopeuch,
    BancoLaPolarPrepago,
    PrepagoLosHeroes,
     TappCajaLosAndres,
    Global66,
    CopecPay,
    MercadoPago,
    BancoTenpo,
}
