final class Rule
{
	// a condition whose bit is set in mask is tested; it must hold if the bit is also set in value
	int value;
	int mask;
}
