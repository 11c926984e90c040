/**
 * Holds a label with a number and a group value.
 */
final class Option
{
 String label;
 int number, group;
}
