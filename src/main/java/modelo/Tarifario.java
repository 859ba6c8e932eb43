package modelo;

/**
 * Declares no fields or methods yet; the services hold one unused. Fare tiers are MontoTarifario.
 */
public class Tarifario {
}
