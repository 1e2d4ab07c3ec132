package POSDataObjects;

import java.util.Vector;

/** The list type the server hands data objects around in. */
public class POSDataContainer extends Vector {
}
