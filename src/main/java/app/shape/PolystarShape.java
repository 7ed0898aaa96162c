/*
 * Holds the animatable parameters of a star or polygon shape: point count, position, rotation,
 * inner and outer radius, and roundedness, plus a hidden flag. It is immutable once built.
 * createContent passes the shape itself to a PolystarContent, which reads these values through the
 * getters.
 */
package app.shape;

import android.graphics.PointF;

import com.airbnb.lottie.LottieDrawable;

import animatable.AnimatableFloatValue;
import animatable.AnimatableValue;
import content.Content;
import content.PolystarContent;
import layer.BaseLayer;

public class PolystarShape implements TouchConverter {
  private final String name;
  private final PolystarType type;
  private final AnimatableFloatValue points;
  private final AnimatableValue<PointF, PointF> position;
  private final AnimatableFloatValue rotation;
  private final AnimatableFloatValue innerRadius;
  private final AnimatableFloatValue outerRadius;
  private final AnimatableFloatValue innerRoundedness;
  private final AnimatableFloatValue outerRoundedness;
  private final boolean hidden;

  public PolystarShape(String name, PolystarType type, AnimatableFloatValue points, AnimatableValue<PointF, PointF> position,
      AnimatableFloatValue rotation, AnimatableFloatValue innerRadius, AnimatableFloatValue outerRadius, AnimatableFloatValue innerRoundedness,
      AnimatableFloatValue outerRoundedness, boolean hidden) {
    this.name = name;
    this.type = type;
    this.points = points;
    this.position = position;
    this.rotation = rotation;
    this.innerRadius = innerRadius;
    this.outerRadius = outerRadius;
    this.innerRoundedness = innerRoundedness;
    this.outerRoundedness = outerRoundedness;
    this.hidden = hidden;
  }

  /**
   * The int values are the codes that fromValue accepts.
   */
  public enum PolystarType {
    STAR(1),
    POLYGON(2);

    private final int value;

    PolystarType(int value) {
      this.value = value;
    }

    /**
     * Does a linear search over the constants, so 1 gives STAR, 2 gives POLYGON, and any other
     * code gives null, which the caller must handle.
     */
    public static PolystarType fromValue(int intValue) {
      for (PolystarType type : PolystarType.values()) {
        if (type.value == intValue) {
          return type;
        }
      }
      return null;
    }
  }

  /**
   * Each call builds a new content object bound to the given drawable and layer.
   */
  @Override public Content createContent(LottieDrawable drawable, BaseLayer layer) {
    return new PolystarContent(drawable, layer, this);
  }

  public AnimatableFloatValue getInnerRadius() {
    return innerRadius;
  }

  public AnimatableFloatValue getInnerRoundedness() {
    return innerRoundedness;
  }

  public String getName() {
    return name;
  }

  public AnimatableFloatValue getOuterRadius() {
    return outerRadius;
  }

  public AnimatableFloatValue getOuterRoundedness() {
    return outerRoundedness;
  }

  public AnimatableFloatValue getPoints() {
    return points;
  }

  public AnimatableValue<PointF, PointF> getPosition() {
    return position;
  }

  public AnimatableFloatValue getRotation() {
    return rotation;
  }

  public PolystarType getType() {
    return type;
  }

  public boolean isHidden() {
    return hidden;
  }
}
