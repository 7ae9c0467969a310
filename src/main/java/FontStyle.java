/**
 * Font style of the menu texts; DCWind declares sm_fontHeavy, sm_fontLight and sm_fontTitle of
 * this type.
 */
public class FontStyle {
}
