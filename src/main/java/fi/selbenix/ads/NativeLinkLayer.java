package fi.selbenix.ads;

/**
 * Marks a layer of a native ad that opens a link when tapped. The native view keeps each link
 * layer's URL.
 */
public interface NativeLinkLayer {
}
