/*
 * Empty ViewModel with no fields or methods, requested by the setup fragments.
 */
package brivera.takvim.ui.setup;

import androidx.lifecycle.ViewModel;

public class SetupViewModel extends ViewModel {
}
