final class ActionRequest
{
	// one key binding of a pile
	int key;
	int action;
	// target pile types, -1 = none
	int arg1 = -1, arg2 = -1, arg3 = -1;
}
