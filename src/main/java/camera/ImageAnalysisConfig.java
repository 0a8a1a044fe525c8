/*
 * Builds once, in a static initializer, the default options for image analysis. They are a 640x480
 * default resolution, surface occupancy priority 1, target aspect ratio 0, a resolution selector
 * that prefers 4:3 with automatic fallback at VGA resolution, and SDR as input dynamic range. An
 * instance only wraps the OptionsBundle passed to its constructor.
 */
package camera;

import android.util.Size;

import cameraimpl.ImageInputConfig;
import cameraimpl.ImageOutputConfig;
import cameraimpl.MutableOptionsBundle;
import cameraimpl.OptionKey;
import cameraimpl.OptionsBundle;
import cameraimpl.UseCaseConfig;
import cameraoptions.Camera2ConfigConverter;
import resolutionselector.AspectRatioStrategy;
import resolutionselector.ResolutionSelector;
import resolutionselector.ResolutionStrategy;
import sizeutils.SizeUtil;

public final class ImageAnalysisConfig {
   /**
    * Assigned by the static block below from the options it collects.
    */
   public static final camera.ImageAnalysisConfig DEFAULT_CONFIG;

   private final OptionsBundle config;

   public ImageAnalysisConfig(OptionsBundle config) {
      this.config = config;
   }

   static {
      Size defaultResolution = new Size(640, 480);
      ResolutionStrategy resolutionStrategy = new ResolutionStrategy(SizeUtil.RESOLUTION_VGA);
      ResolutionSelector resolutionSelector =
            new ResolutionSelector(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY, resolutionStrategy);
      Camera2ConfigConverter builder = new Camera2ConfigConverter(4);
      OptionKey defaultResolutionOption = ImageOutputConfig.OPTION_DEFAULT_RESOLUTION;
      // Options go into the converter's mutable bundle and are turned into a read-only
      // OptionsBundle by OptionsBundle.from when DEFAULT_CONFIG is built.
      MutableOptionsBundle options = builder.mutableConfig;
      options.insertOption(defaultResolutionOption, defaultResolution);
      options.insertOption(UseCaseConfig.OPTION_SURFACE_OCCUPANCY_PRIORITY, 1);
      options.insertOption(ImageOutputConfig.OPTION_TARGET_ASPECT_RATIO, 0);
      options.insertOption(ImageOutputConfig.OPTION_RESOLUTION_SELECTOR, resolutionSelector);
      OptionKey dynamicRangeOption = ImageInputConfig.OPTION_INPUT_DYNAMIC_RANGE;
      DynamicRange dynamicRange = DynamicRange.SDR;
      if (dynamicRange.equals(dynamicRange)) {
         options.insertOption(dynamicRangeOption, dynamicRange);
         DEFAULT_CONFIG = new camera.ImageAnalysisConfig(OptionsBundle.from(options));
      } else {
         throw new UnsupportedOperationException("ImageAnalysis currently only supports SDR");
      }
   }
}
