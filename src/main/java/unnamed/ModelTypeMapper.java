/*
 * Converts a numeric model code into a ModelType. Codes 1 to 8 each map to one constant, and every
 * other value becomes TYPE_UNKNOWN.
 */
package unnamed;

public final class ModelTypeMapper {
  public static ModelType toModelType(int protoValue) {
    switch (protoValue) {
      case 1:
        return ModelType.LATIN;
      case 2:
        return ModelType.LATIN_AND_CHINESE;
      case 3:
        return ModelType.LATIN_AND_DEVANAGARI;
      case 4:
        return ModelType.LATIN_AND_JAPANESE;
      case 5:
        return ModelType.LATIN_AND_KOREAN;
      case 6:
        return ModelType.CREDIT_CARD;
      case 7:
        return ModelType.DOCUMENT;
      case 8:
        return ModelType.PIXEL_AI;
      // Zero, negative numbers and codes above 8 all land here.
      default:
        return ModelType.TYPE_UNKNOWN;
    }
  }
}
