package modelo;

/**
 * Declares no fields or methods yet, like ConfiguracionEmpresarial; the services hold one unused.
 */
public class Cliente {
}
