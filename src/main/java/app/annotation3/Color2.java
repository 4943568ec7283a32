/*
 * Wraps a color string as a value: two instances are equal when their strings are equal, null
 * included, and toString labels it AnnotationColor.
 */
package app.annotation3;

import java.util.Objects;

public final class Color2
{
	public final String value;

	public Color2(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Color2)) {
			return false;
		}
		return Objects.equals(this.value, ((Color2) obj).value);
	}

	@Override
	public int hashCode() {
		return this.value != null ? this.value.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "AnnotationColor(value=" + this.value + ")";
	}
}
