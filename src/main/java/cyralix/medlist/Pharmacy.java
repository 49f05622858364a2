/*
 * Plain holder of a pharmacy's name, address, city and coordinates; being Serializable, it can
 * travel as a serializable extra.
 */
package cyralix.medlist;

import java.io.Serializable;

/** A pharmacy that MapActivity shows as a marker. */
public class Pharmacy implements Serializable
{
	String name, address, city;
	double latitude, longitude;
}
