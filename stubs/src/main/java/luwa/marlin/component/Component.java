// Stand-in for the maker's shared library (luwa.marlin.component): the services of the system.
package luwa.marlin.component;

public enum Component {
    captain,
    grinder
}
