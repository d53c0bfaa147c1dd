/*
 * Empty abstract ViewModel base that adds no state or behaviour.
 */
package tw.com.eltador.remote.core

import androidx.lifecycle.ViewModel

abstract class BaseViewModel() : ViewModel() {
}
