/*
 * Declares an empty package-private class in the binary feature package.
 */
package de.bralevel.dashface.features.binary;

class BinaryUploadService
{
}
