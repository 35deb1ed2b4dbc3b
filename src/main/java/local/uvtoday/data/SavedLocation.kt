/*
 * Holds a geocoded place; displayName joins name, region and country, leaving out a region equal
 * to the name.
 */
package local.uvtoday.data

data class SavedLocation(
    val name: String,
    val adminArea: String?,
    val country: String?,
    val latitude: Double,
    val longitude: Double,
    val timezone: String,
) {
    val displayName: String
        get() = listOfNotNull(name, adminArea?.takeIf { it != name }, country).joinToString(", ")
}
