package app.ads;

/**
 * The activity hosting the start-up wizard; a step tells it when the user has completed it.
 */
public interface WizardHost {
    void onStepCompleted(TitleProvider currentStep);
}
