/*
 * Serves feature settings from the injected CustomFeatures bean as JSON. One endpoint lists the
 * feature names, and another returns the settings object for a single feature id taken from the
 * URL path. Both endpoints only read, and neither reads its Principal argument.
 */
package lansaren.ember.monitor.impl.controllers;

import lansaren.ember.monitor.impl.settings.CustomFeatures;

import java.security.Principal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v0/features")
public final class FeaturesController {
    private final CustomFeatures settings;

    @Autowired
    public FeaturesController(CustomFeatures settings) {
        this.settings = settings;
    }

    @ResponseBody
    @RequestMapping(value = "/", method = RequestMethod.GET, produces = "application/json")
    @SuppressWarnings("unused")
    public List<String> getFeatures(Principal principal) {
        return settings.getFeatureNames();
    }

    /**
     * featureId is passed to CustomFeatures.getFeature unchanged, so what an unknown id yields is
     * decided inside getFeature.
     */
    @ResponseBody
    @RequestMapping(value = "/{featureId}", method = RequestMethod.GET, produces = "application/json")
    @SuppressWarnings("unused")
    public CustomFeatures.CustomFeatureSettings getFeature(Principal principal, @PathVariable String featureId) {
        return settings.getFeature(featureId);
    }
}
