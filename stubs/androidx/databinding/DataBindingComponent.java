// What the data binding compiler generates for an app: the component that hands binding adapters
// with instance methods to the bindings. This app's layouts use none, so it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
