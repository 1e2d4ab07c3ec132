package AccuCountDataObjects;

/** An AccuCOUNT inventory adjustment session; the integrators only take it as a parameter. */
public class AdjustmentSession {
}
