package de.melberio.eightbitwonders;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The OpenGL monitor with the shader settings' preview (the renderer is not part of this build).
 */
public class MonitorGlSurfaceView extends GLSurfaceView {
	private String program = null;
	private EmulationUi.ShaderOption preset = null;
	private Bitmap preview = null;
	/**
	 * Final and refilled in place by setSettingsGlParameters, which copies the entries rather than
	 * keeping the caller's map.
	 */
	private final ShaderParameterMap parameters = new ShaderParameterMap();
	private boolean hasRenderer = false;

	/** Parameter values by name. */
	static final class ShaderParameterMap extends HashMap<String, Float> {
	}

	/** A shader parameter from its line {@code #pragma parameter NAME "Label" default min max step}. */
	static final class ShaderParameter {
		/**
		 * The groups are the name, the label without its quotes, the default, the min and the max.
		 * The trailing .* takes the step and anything after it, none of which is stored.
		 */
		private static final Pattern PRAGMA = Pattern.compile(
				"#pragma\\s+parameter\\s+(\\S+)\\s+\"([^\"]*)\"\\s+(\\S+)\\s+(\\S+)\\s+(\\S+).*");
		private final String name;
		private final String label;
		private final float defaultValue;
		private final float min;
		private final float max;

		ShaderParameter(String pragmaLine) {
			Matcher m = PRAGMA.matcher(pragmaLine.trim());
			if (!m.matches()) {
				throw new IllegalArgumentException(pragmaLine);
			}
			name = m.group(1);
			label = m.group(2);
			// A field that is not a number throws NumberFormatException out of the constructor.
			defaultValue = Float.parseFloat(m.group(3));
			min = Float.parseFloat(m.group(4));
			max = Float.parseFloat(m.group(5));
		}

		String getName() {
			return name;
		}

		String getLabel() {
			return label;
		}

		float getDefaultValue() {
			return defaultValue;
		}

		/** The value as a seek-bar position 0..50. */
		int toProgress(float value) {
			// Example: with min 0 and max 2, the value 0.5 gives 0.5 * 50 / 2 = 12.5, which rounds
			// to 13. When max <= min the result is 0, so there is no division by zero. Values
			// outside min..max give positions outside 0..50.
			return max > min ? Math.round((value - min) * 50 / (max - min)) : 0;
		}

		float toValue(int progress) {
			// The inverse of toProgress: position 13 gives 0 + 13 * 2 / 50 = 0.52. A round trip
			// can therefore move a value by up to half of (max - min) / 50.
			return min + progress * (max - min) / 50;
		}
	}

	public MonitorGlSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setRenderer(Renderer renderer) {
		super.setRenderer(renderer);
		hasRenderer = true;
	}

	@Override
	public void requestRender() {
		// GLSurfaceView needs a renderer before render requests, so until setRenderer has run this
		// does nothing.
		if (hasRenderer) {
			super.requestRender();
		}
	}

	void setSettingsGlProgram(String shaderFile) {
		program = shaderFile;
	}

	void setShaderPreset(EmulationUi.ShaderOption preset, Bitmap preview) {
		this.preset = preset;
		this.preview = preview;
	}

	void setSettingsGlParameters(ShaderParameterMap parameterMap) {
		parameters.clear();
		parameters.putAll(parameterMap);
	}

	void setParameterValue(String name, float value) {
		parameters.put(name, value);
		requestRender();
	}
}
